/*
 * Declares a single boolean check that each implementing type answers for itself.
 */
package com.netease.urs.android.http.utils.parameter;

public interface Enablable {

	/**
	 * 是否可作为参数字段使用
	 */
	boolean isEnabled();

}
