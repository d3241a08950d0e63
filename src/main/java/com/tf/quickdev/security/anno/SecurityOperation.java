/*
 * Type-level single operation with the same members as @Operation; since it is not @Repeatable, a
 * type can carry it at most once.
 */
package com.tf.quickdev.security.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制器声明的一个需要权限检查的操作，url与urls中可用逗号分隔多个url
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecurityOperation {
	String name();

	String url();

	String[] urls() default {};
}
