/*
 * Plain bean holding a role's id, name, description and state as unchecked strings; the test setup
 * marks an active role with state 'Y'.
 */
package com.tf.quickdev.security.ui.securitymanage.role;

/**
 * 角色
 */
public class Role {

	private String id;

	private String name;

	private String description;

	private String state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
