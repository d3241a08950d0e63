/*
 * Checks through the running module that a protected handler answers 200 to the administrator, 401
 * before login, and 403 to a user whose role lacks the operation.
 */
package com.tf.quickdev.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ModuleStartTest extends WebTestSupport {

	@Test
	void administratorLogsInAndReachesProtectedHandler() throws Exception {
		assertEquals(200, admin.call("/securitymanage/DispModifyRolePage.ajax", "id", "1").statusCode());
	}

	@Test
	void handlerBeforeLoginAnswers401() throws Exception {
		assertEquals(401, new Browser().call("/securitymanage/SearchRole.ajax").statusCode());
		assertEquals(401, new Browser().call("/securitymanage/NoUserLogin.ajax").statusCode());
	}

	@Test
	void userWhoseRoleLacksPermissionGets403() throws Exception {
		String loginName = unique("plain");
		// The new role has no granted functions, so SearchRole, which needs no operation check,
		// answers 200 while DispModifyRolePage answers 403.
		createUser(loginName, "abc123", createRole(unique("无权限")));
		Browser browser = new Browser();
		browser.login(loginName, "abc123");
		assertEquals(200, browser.call("/securitymanage/SearchRole.ajax").statusCode());
		assertEquals(403, browser.call("/securitymanage/DispModifyRolePage.ajax", "id", "1").statusCode());
	}
}
