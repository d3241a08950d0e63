/*
 * Getters returning the fixed names of the framework's role, role-user, role-menu, role
 * optional-function, menu-item and system-user tables; each always returns the same literal.
 */
package com.tf.quickdev;

/**
 * 框架所用的表名
 */
public class FrameworkTableNameSet {

	public String getRoleTableName() {
		return "FW_ROLE";
	}

	public String getRoleUserTableName() {
		return "FW_ROLE_USER";
	}

	public String getRoleMenuTableName() {
		return "FW_ROLE_MENU";
	}

	public String getRoleOptionalFunctionTableName() {
		return "FW_ROLE_OPTIONAL_FUNCTION";
	}

	public String getMenuItem() {
		return "FW_MENU_ITEM";
	}

	public String getSysUserTableName() {
		return "FW_SYS_USER";
	}
}
