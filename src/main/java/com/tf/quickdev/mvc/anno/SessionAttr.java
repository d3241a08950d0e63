/*
 * The dispatcher reads it through getSession(), which creates a session when none exists.
 */
package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 绑定名为value的session属性
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SessionAttr {
	String value();
}
