/*
 * Holds the definition array as passed, without copying it; Condition reads element 0 of each row
 * through the package-private getter.
 */
package com.tf.quickdev.ext.spring.jdbc;

/**
 * 查询条件的定义：每项的第一个元素是一个条件子句，如 {"name like '%:name%'"}
 */
public class ConditionDef {

	private final Object[][] defArr;

	public ConditionDef(Object[][] defArr) {
		this.defArr = defArr;
	}

	Object[][] getDefArr() {
		return defArr;
	}
}
