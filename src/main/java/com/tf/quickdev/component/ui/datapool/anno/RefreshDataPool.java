/*
 * Runtime-retained method annotation whose value names the table the marked method changes, so
 * reflection can read it.
 */
package com.tf.quickdev.component.ui.datapool.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记会改变某表数据、需要刷新数据池的方法，value为表名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RefreshDataPool {
	String value();
}
