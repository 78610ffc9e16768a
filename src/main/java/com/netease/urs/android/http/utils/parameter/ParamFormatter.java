/*
 * A one-method contract: implementations decide how any value becomes parameter text.
 */
package com.netease.urs.android.http.utils.parameter;

public interface ParamFormatter {

	/**
	 * 将指定对象格式化为字符串参数
	 */
	String format(Object value);

}
