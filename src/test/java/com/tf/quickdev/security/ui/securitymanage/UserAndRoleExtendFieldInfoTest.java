/*
 * Shows that the update clauses set on UserAndRoleExtendFieldInfo make the user and role save
 * handlers write extra columns taken from request fields. Columns are added for the test and
 * clauses are set on the context's shared bean. Both are undone in finally so other tests see the
 * usual schema and behaviour.
 */
package com.tf.quickdev.security.ui.securitymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tf.quickdev.security.WebTestSupport;

import org.junit.jupiter.api.Test;

class UserAndRoleExtendFieldInfoTest extends WebTestSupport {

	@Test
	void configuredClausesSaveTheSentValues() throws Exception {
		// The if-not-exists form lets the test run again after a run whose cleanup failed.
		jdbc.execute("alter table FW_SYS_USER add column if not exists EMAIL varchar(100)");
		jdbc.execute("alter table FW_ROLE add column if not exists LEVEL_NO varchar(20)");
		UserAndRoleExtendFieldInfo info = ctx.getBean(UserAndRoleExtendFieldInfo.class);
		// The user clause starts with "set" and the role clause doesn't; the assertions show both
		// forms work. Named parameters take request fields of the same name, here email and
		// level_no.
		info.setUserExtendFieldUpdateSqlClause("set email=:email");
		info.setRoleExtendFieldUpdateSqlClause("level_no=:level_no");
		try {
			String loginName = unique("ext");
			assertEquals(true, admin.json("/securitymanage/SaveNewUserInfo.ajax", "login_name", loginName, "true_name", loginName,
					"password", "abc123", "state", "Y", "role_id", "1", "remark", "", "department_id", "", "org_id", "",
					"email", "qian@example.org").get("isOk"));
			// The new user's id is found by its unique login name.
			String userId = jdbc.queryForObject("select user_id from FW_SYS_USER where login_name=?", String.class, loginName);
			assertEquals("qian@example.org", jdbc.queryForObject("select email from FW_SYS_USER where user_id=?", String.class, userId));

			assertEquals(true, admin.json("/securitymanage/SaveModifyUserInfo.ajax", "user_id", userId, "login_name", loginName,
					"true_name", loginName, "state", "Y", "role_id", "1", "remark", "", "department_id", "", "org_id", "",
					"email", "zhao@example.org").get("isOk"));
			assertEquals("zhao@example.org", jdbc.queryForObject("select email from FW_SYS_USER where user_id=?", String.class, userId));

			String roleId = createRole(unique("角色"));
			// The role save sends level_no alongside the usual fields, and the stored value must
			// be A1.
			assertEquals(true, admin.json("/securitymanage/SaveModifyRoleInfo.ajax", "id", roleId, "name", unique("角色"),
					"description", "", "state", "Y", "level_no", "A1").get("isOk"));
			assertEquals("A1", jdbc.queryForObject("select level_no from FW_ROLE where id=?", String.class, roleId));
		} finally {
			// Empty clauses put the shared bean back as it was before the test, and then the added
			// columns are dropped.
			info.setUserExtendFieldUpdateSqlClause("");
			info.setRoleExtendFieldUpdateSqlClause("");
			jdbc.execute("alter table FW_SYS_USER drop column EMAIL");
			jdbc.execute("alter table FW_ROLE drop column LEVEL_NO");
		}
	}
}
