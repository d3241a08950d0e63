/*
 * Plain bean for a menu-tree node: an id, display text and an untyped list of children, which
 * stays null until setItem is called.
 */
package com.tf.quickdev.security.ui.securitymanage.menu;

import java.util.List;

/**
 * 菜单树的一项：菜单项或可选功能项
 */
public class MenuItem {

	private String id;

	private String text;

	//子项
	private List item;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List getItem() {
		return item;
	}

	public void setItem(List item) {
		this.item = item;
	}
}
