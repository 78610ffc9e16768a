/*
 * Called last by ParamBuilder.build; its result is returned in place of the built list.
 */
package com.netease.urs.android.http.utils.parameter;

import java.util.List;

/**
 * Lets the parameter object put its built parameters in the order they are sent.
 */
public interface ParamOrdering {

	List order(List all);
}
