/*
 * Annotation kept at runtime so reflection can read its form parameter name and required flag.
 */
package com.netease.urs.android.http.utils.parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 声明类中字段对应表单参数
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FormParam {

	String name() default "";

	boolean required() default false;

}
