package com.tf.quickdev.component.ui.consoletree;

/**
 * 控制台菜单树的构造器
 */
public interface ConsoleTreeMenuBuilder {

	//角色权限变化时，移除含该角色的菜单缓存
	public void removeMenuJsonObjectCache(String roleId);
}
