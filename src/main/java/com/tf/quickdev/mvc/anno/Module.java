/*
 * Read from package-info; the dispatcher wraps viewPath in slashes as the URL prefix of
 * controllers in the package and its subpackages.
 */
package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 包（及其子包）中控制器的视图路径
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface Module {
	String viewPath();
}
