/*
 * Parses JSON text into an instance of the given class with fastjson.
 */
package com.netease.loginapi.util.json;

import com.alibaba.fastjson.JSON;

public class JsonMapper {

	public static <T> T fromJson(String json, Class<T> type) {
		return JSON.parseObject(json, type);
	}
}
