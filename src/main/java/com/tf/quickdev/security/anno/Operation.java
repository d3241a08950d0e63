/*
 * Name and URLs of one checked operation; with no @Target it can serve as the element type of
 * @Security.
 */
package com.tf.quickdev.security.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 一个需要权限检查的操作，url与urls中可用逗号分隔多个url
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {
	String name();

	String url();

	String[] urls() default {};
}
