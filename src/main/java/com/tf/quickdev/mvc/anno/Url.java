/*
 * Only public methods are scanned; e.g. DeleteRole.ajax under /securitymanage/ becomes
 * /securitymanage/DeleteRole.ajax.
 */
package com.tf.quickdev.mvc.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 处理方法的URL，前面加上控制器的URL路径
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Url {
	String value();
}
