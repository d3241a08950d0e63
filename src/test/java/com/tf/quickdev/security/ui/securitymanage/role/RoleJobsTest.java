/*
 * Drives the role pages over HTTP as admin. It creates, finds, shows and edits a role, and checks
 * that a role cannot be deleted while a user holds it. It also checks that granting or revoking an
 * optional function changes a logged-in user's access at once, in the same session.
 */
package com.tf.quickdev.security.ui.securitymanage.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.quickdev.security.WebTestSupport;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

class RoleJobsTest extends WebTestSupport {

	@Test
	void createFindShowAndModifyRole() throws Exception {
		String name = unique("角色");
		String roleId = createRole(name);
		// Search by name matches part of a name: leaving out the first character still finds
		// exactly this role. Columns come back under upper-case keys.
		JSONArray found = admin.list("/securitymanage/SearchRole.ajax", "name", name.substring(1));
		assertEquals(1, found.size());
		assertEquals(roleId, found.getJSONObject(0).get("ID"));
		assertEquals(name, admin.list("/securitymanage/SearchRole.ajax", "id", roleId).getJSONObject(0).get("NAME"));
		assertEquals(name, admin.json("/securitymanage/DispModifyRolePage.ajax", "id", roleId).get("NAME"));

		JSONObject saved = admin.json("/securitymanage/SaveModifyRoleInfo.ajax", "id", roleId, "name", name + "改", "description", "说明", "state", "Y");
		assertEquals(true, saved.get("isOk"));
		// ModifyRoleInfo reads the row back, so the new name and description must be stored.
		JSONObject row = admin.json("/securitymanage/ModifyRoleInfo.ajax", "id", roleId);
		assertEquals(name + "改", row.get("NAME"));
		assertEquals("说明", row.get("DESCRIPTION"));
	}

	@Test
	void deleteRoleIsRefusedWhileAUserHoldsIt() throws Exception {
		String roleId = createRole(unique("角色"));
		String userId = createUser(unique("holder"), "abc123", roleId);
		// Deletion answers isOk false while the user holds the role. Once the user is deleted, it
		// succeeds and the row is gone.
		assertEquals(false, admin.json("/securitymanage/DeleteRole.ajax", "id", roleId).get("isOk"));
		admin.json("/securitymanage/DeleteUser.ajax", "id", userId);
		assertEquals(true, admin.json("/securitymanage/DeleteRole.ajax", "id", roleId).get("isOk"));
		assertEquals(0, jdbc.queryForObject("select count(*) from FW_ROLE where id=?", Integer.class, roleId));
	}

	@Test
	void grantingAnOptionalFunctionOpensItsUrlsAtOnce() throws Exception {
		String roleId = createRole(unique("角色"));
		String loginName = unique("granted");
		createUser(loginName, "abc123", roleId);
		// A separate Browser keeps the new user's own session alongside the admin one.
		Browser browser = new Browser();
		browser.login(loginName, "abc123");
		String url = "/securitymanage/DeleteRole.ajax";
		// ValidateUrls answers one boolean per comma-separated URL, in order. With no grants the
		// delete URL is false, and calling it returns 403.
		assertEquals("[false]", browser.json("/securitymanage/ValidateUrls.ajax", "paramUrl", url).getString("list"));
		assertEquals(403, browser.call(url, "id", "none").statusCode());

		// 0101021: the second optional function of menu 010102, 删除角色
		admin.json("/securitymanage/SaveRoleSecurityConfigInfo.ajax", "roleId", roleId, "haveItemIdCommaStr", "0101021");
		// Granting only the optional item also lists its menu 010102 as held. The nested path
		// reaches that menu's second child, the granted function.
		JSONObject tree = admin.json("/securitymanage/GetAllFunctionMenuItem.ajax", "roleId", roleId);
		assertEquals("[\"0101021\"]", tree.getString("optionalFunctionItemIdList"));
		assertEquals("[\"010102\"]", tree.getString("menuItemIdList"));
		assertEquals("删除角色", tree.getJSONObject("allMenuItem").getJSONArray("item").getJSONObject(0).getJSONArray("item").getJSONObject(0)
				.getJSONArray("item").getJSONObject(1).getJSONArray("item").getJSONObject(1).get("text"));
		// The already logged-in session sees the grant at once. DeleteRole is now true and
		// callable, while SaveNewRoleInfo, which was not granted, stays false.
		assertEquals("[true,false]", browser.json("/securitymanage/ValidateUrls.ajax", "paramUrl", url + ",/securitymanage/SaveNewRoleInfo.ajax").getString("list"));
		assertEquals(200, browser.call(url, "id", "none").statusCode());

		// An empty item list removes every grant, so the URL is refused again in the same session.
		admin.json("/securitymanage/SaveRoleSecurityConfigInfo.ajax", "roleId", roleId, "haveItemIdCommaStr", "");
		assertEquals("[false]", browser.json("/securitymanage/ValidateUrls.ajax", "paramUrl", url).getString("list"));
		assertEquals(403, browser.call(url, "id", "none").statusCode());
	}
}
