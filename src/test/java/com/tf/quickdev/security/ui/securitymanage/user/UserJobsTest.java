/*
 * Drives login, lockout, single-session, user search, user maintenance and password pages over
 * HTTP. Each test creates its own user under a unique name. Each Browser keeps one session of its
 * own, and admin is the administrator session from WebTestSupport. Login attempts leave rows in
 * FW_USER_LOGIN_INFO, which the tests count.
 */
package com.tf.quickdev.security.ui.securitymanage.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.quickdev.security.SecurityOperationManager;
import com.tf.quickdev.security.WebTestSupport;

import java.lang.reflect.Field;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;

class UserJobsTest extends WebTestSupport {
	/**
	 * The same message answers an unknown login name and a wrong password.
	 */
	private static final String WRONG = "用户名或密码错误请重新输入！";

	/**
	 * Counts the recorded login attempts of one user, whether they failed or succeeded.
	 */
	private static int loginRecords(String userId) {
		return jdbc.queryForObject("select count(*) from FW_USER_LOGIN_INFO where user_id=?", Integer.class, userId);
	}

	/**
	 * Creates a user with password abc123 and no role. Passing false clears the must-modify flag
	 * so logins don't ask for a change.
	 */
	private static String newUser(boolean mustModify) throws Exception {
		String loginName = unique("user");
		String userId = createUser(loginName, "abc123", "");
		if (!mustModify) {
			jdbc.update("update FW_SYS_USER set must_modify='N' where user_id=?", userId);
		}
		return loginName;
	}

	@Test
	void loginRefusesEmptyUnknownAndInactiveUsersAndRecordsEachTry() throws Exception {
		Browser browser = new Browser();
		// The total is read first, and each of the four refused attempts below must add one row,
		// even those with an empty name or password.
		int records = jdbc.queryForObject("select count(*) from FW_USER_LOGIN_INFO", Integer.class);
		assertEquals("用户名不能为空，请重新输入！", browser.login("", "abc123").get("msg"));
		assertEquals("密码不能为空，请重新输入！", browser.login("admin", "").get("msg"));
		assertEquals(WRONG, browser.login(unique("nobody"), "abc123").get("msg"));
		String loginName = newUser(false);
		jdbc.update("update FW_SYS_USER set state='N' where login_name=?", loginName);
		assertEquals("用户状态不对，请联系管理员！", browser.login(loginName, "abc123").get("msg"));
		assertEquals(records + 4, jdbc.queryForObject("select count(*) from FW_USER_LOGIN_INFO", Integer.class));
	}

	@Test
	void wrongPasswordsLockTheUserAndLockAndUnlockSwitchesIt() throws Exception {
		String loginName = newUser(true);
		String userId = jdbc.queryForObject("select user_id from FW_SYS_USER where login_name=?", String.class, loginName);
		Browser browser = new Browser();
		// Six wrong passwords each get the plain error. After that even the right password is
		// refused as locked, and ModifyUser shows UNLOCK as Y.
		for (int i = 0; i < 6; i++) {
			assertEquals(WRONG, browser.login(loginName, "abc124").get("msg"));
		}
		assertEquals("用户密码已锁定，请联系管理员!", browser.login(loginName, "abc123").get("msg"));
		assertEquals("Y", admin.json("/securitymanage/ModifyUser.ajax", "id", userId).get("UNLOCK"));

		// LockAndUnlock with unlock N releases the lock. The full-width form of abc123 is then
		// accepted as the same password, and the must-change flag is still Y.
		admin.json("/securitymanage/LockAndUnlock.ajax", "user_id", userId, "unlock", "N");
		JSONObject reply = browser.login(loginName, "ａｂｃ１２３");
		assertEquals(true, reply.get("isOk"));
		assertEquals("Y", reply.get("must_modify"));
		// 6 wrong tries + 1 locked try + 1 success = 8 recorded attempts.
		assertEquals(8, loginRecords(userId));

		// Setting unlock to Y locks the user again, so even the right password is refused.
		admin.json("/securitymanage/LockAndUnlock.ajax", "user_id", userId, "unlock", "Y");
		assertEquals("用户密码已锁定，请联系管理员!", browser.login(loginName, "abc123").get("msg"));
	}

	@Test
	void secondLoginElsewhereWarnsAndTheFirstSessionAnswers406() throws Exception {
		String loginName = newUser(false);
		Browser first = new Browser();
		Browser second = new Browser();
		assertFalse(first.login(loginName, "abc123").containsKey("duplicate_flag"));
		assertEquals(200, first.call("/securitymanage/SearchRole.ajax").statusCode());

		// The second login succeeds with duplicate_flag Y. From then on the first session answers
		// 406 on every call, NoUserLogin.ajax included, while the second session works.
		JSONObject reply = second.login(loginName, "abc123");
		assertEquals("Y", reply.get("duplicate_flag"));
		assertEquals(true, reply.get("isOk"));
		assertEquals(406, first.call("/securitymanage/SearchRole.ajax").statusCode());
		assertEquals(406, first.call("/securitymanage/NoUserLogin.ajax").statusCode());
		assertEquals(200, second.call("/securitymanage/SearchRole.ajax").statusCode());
	}

	@Test
	void loginWithoutModifyTimeHasNoNoticeAndWithoutStoredCaptchaIsRefused() throws Exception {
		String loginName = newUser(false);
		// With no password modify time, the login reply carries no must_modify key.
		jdbc.update("update FW_SYS_USER set password_modify_time=null where login_name=?", loginName);
		assertFalse(new Browser().login(loginName, "abc123").containsKey("must_modify"));

		// The private captcha switch is set by reflection on the context's shared controller bean
		// and reset in finally. A new session has no stored code, so an empty code is refused.
		Field needCode = UserController.class.getDeclaredField("isNeedVerificationCode");
		needCode.setAccessible(true);
		needCode.set(ctx.getBean(UserController.class), true);
		try {
			assertEquals("验证码错误，请重新输入！", new Browser().json("/securitymanage/UserLogin.ajax", "username", loginName,
					"password", "abc123", "userIdentifyingCode", "").get("msg"));
		} finally {
			needCode.set(ctx.getBean(UserController.class), false);
		}
	}

	@Test
	void searchFiltersByUserIdTrueNameAndLoginName() throws Exception {
		String loginName = unique("find");
		String userId = createUser(loginName, "abc123", "1");
		// userId matches exactly, while trueName and loginName match partial values.
		JSONArray byId = admin.list("/securitymanage/SearchUser.ajax", "userId", userId);
		assertEquals(1, byId.size());
		assertEquals("1", byId.getJSONObject(0).get("ROLE_ID"));
		assertEquals(userId, admin.list("/securitymanage/SearchUser.ajax", "trueName", loginName.substring(2)).getJSONObject(0).get("USER_ID"));
		assertEquals(userId, admin.list("/securitymanage/SearchUser.ajax", "loginName", loginName.substring(3)).getJSONObject(0).get("USER_ID"));
		// A quote-laden login name must match nothing rather than every user.
		assertEquals(0, admin.list("/securitymanage/SearchUser.ajax", "loginName", "x' or 'a'='a").size());
	}

	@Test
	void newModifiedAndDeletedUsersReachTheManager() throws Exception {
		SecurityOperationManager manager = ctx.getBean(SecurityOperationManager.class);
		String loginName = unique("crud");
		String userId = createUser(loginName, "abc123", "1");
		// The manager sees role 1 as soon as the user is created, and a second user with the same
		// login name is refused with a message containing 已经被使用.
		assertEquals(List.of("1"), manager.getRoles(userId));
		JSONObject taken = admin.json("/securitymanage/SaveNewUserInfo.ajax", "login_name", loginName, "password", "abc123");
		assertEquals(false, taken.get("isOk"));
		assertTrue(taken.getString("msg").contains("已经被使用"));

		JSONObject row = admin.json("/securitymanage/ModifyUser.ajax", "id", userId);
		// Role 1 shows as 系统管理员, and a fresh user's UNLOCK is N.
		assertEquals("系统管理员", row.get("ROLE_NAME"));
		assertEquals("N", row.get("UNLOCK"));

		String roleId = createRole(unique("角色"));
		// role_id is sent twice and both values are kept, in order: joined with a comma in ROLE_ID
		// and as a list in the manager.
		assertEquals(true, admin.json("/securitymanage/SaveModifyUserInfo.ajax", "user_id", userId, "login_name", loginName,
				"true_name", "改名", "state", "Y", "role_id", "1", "role_id", roleId, "remark", "", "department_id", "", "org_id", "").get("isOk"));
		row = admin.json("/securitymanage/ModifyUser.ajax", "id", userId);
		assertEquals("改名", row.get("TRUE_NAME"));
		assertEquals("1," + roleId, row.get("ROLE_ID"));
		assertEquals(List.of("1", roleId), manager.getRoles(userId));

		// Deletion removes the user's role links. The manager then refuses the URL, and the login
		// fails like an unknown name.
		assertEquals(true, admin.json("/securitymanage/DeleteUser.ajax", "id", userId).get("isOk"));
		assertEquals(0, jdbc.queryForObject("select count(*) from FW_ROLE_USER where user_id=?", Integer.class, userId));
		assertFalse(manager.checkUrlValidity(userId, "/securitymanage/SaveNewRoleInfo.ajax"));
		assertEquals(WRONG, new Browser().login(loginName, "abc123").get("msg"));
	}

	@Test
	void resetPasswordWorksAndForcesAChange() throws Exception {
		String loginName = newUser(false);
		String userId = jdbc.queryForObject("select user_id from FW_SYS_USER where login_name=?", String.class, loginName);
		// Reset sets the new password and makes the next login ask for a change.
		assertEquals(true, admin.json("/securitymanage/ResetPassword.ajax", "user_id", userId, "resetpassword", "new123").get("isOk"));
		Browser browser = new Browser();
		assertEquals(WRONG, browser.login(loginName, "abc123").get("msg"));
		assertEquals("Y", browser.login(loginName, "new123").get("must_modify"));
	}

	@Test
	void modifyPasswordChecksEachRuleThenChangesIt() throws Exception {
		String loginName = newUser(true);
		Browser browser = new Browser();
		browser.login(loginName, "abc123");
		// Each row breaks one rule and expects that rule's message. The wrong-old-password case is
		// paired with an otherwise valid new password.
		String[][] cases = {
				{ "", "abc1234", "abc1234", "旧密码不能为空，请重新输入！" },
				{ "abc123", "", "", "新密码不能为空，请重新输入！" },
				{ "abc123", "abc1234", "abc1235", "操作失败，您两次输入的密码不一致,请重新输入。" },
				{ "abc123", "abc123", "abc123", "新旧密码一致！！！" },
				{ "abc123", "ab1", "ab1", "密码长度不足规定长度为：6，请重新输入！" },
				{ "abc123", "abcdefg", "abcdefg", "密码至少包含：数字+字母！" },
				{ "abc124", "abc1234", "abc1234", "密码输入错误，请重新输入!" } };
		for (String[] c : cases) {
			assertEquals(c[3], browser.json("/securitymanage/ModifyPassword.ajax", "oldPassword", c[0], "newPassword", c[1],
					"verifyPassword", c[2], "pageFlag", "Y").get("msg"));
		}
		JSONObject changed = browser.json("/securitymanage/ModifyPassword.ajax", "oldPassword", "abc123", "newPassword", "abc1234",
				"verifyPassword", "abc1234", "pageFlag", "Y");
		assertEquals(true, changed.get("isOk"));
		JSONObject login = browser.login(loginName, "abc1234");
		assertEquals(true, login.get("isOk"));
		// This reply reports the flag under the upper-case key MUST_MODIFY, unlike must_modify in
		// earlier replies.
		assertEquals("N", login.get("MUST_MODIFY"));
	}

	@Test
	void validatePasswordTellsWhetherTheOldPasswordIsRight() throws Exception {
		String loginName = newUser(true);
		Browser browser = new Browser();
		browser.login(loginName, "abc123");
		// A correct password gives an empty object, and a wrong one gives the error message.
		assertTrue(browser.json("/securitymanage/ValidatePassword.ajax", "pwd", "abc123").isEmpty());
		assertEquals("密码输入错误，请重新输入!", browser.json("/securitymanage/ValidatePassword.ajax", "pwd", "abc124").get("msg"));
	}
}
