/*
 * Type-level list of @Operation entries, retained at run time so reflection can read them.
 */
package com.tf.quickdev.security.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制器声明的需要权限检查的操作
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Security {
	Operation[] value();
}
