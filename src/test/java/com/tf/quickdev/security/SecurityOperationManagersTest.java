/*
 * Tests each SecurityOperationManager implementation in the project's Spring configuration, with
 * that class as the securityOperationManager bean. A setup context seeds a fresh role, a user
 * holding it and optional function 0101021, then closes. The context under test starts afterwards,
 * so its own load reads those rows.
 */
package com.tf.quickdev.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.common.util.redis.RedisUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

class SecurityOperationManagersTest {
	// 0101021 and 0101020: the optional functions 删除角色 and 建立角色 of menu 010102
	private static final String DELETE_ROLE = "/securitymanage/DeleteRole.ajax";
	private static final String NEW_ROLE = "/securitymanage/SaveNewRoleInfo.ajax";

	/**
	 * JUnit makes a new instance for each test, so every test gets fresh ids that cannot clash
	 * with rows from earlier runs.
	 */
	private final String roleId = "r" + System.nanoTime();
	private final String userId = "u" + System.nanoTime();

	/**
	 * The setup context uses the pass-through manager; createRoleAndUser then flushes Redis, so
	 * the returned context's manager loads the seeded rows itself.
	 */
	private GenericXmlApplicationContext prepare(Class managerClass) {
		GenericXmlApplicationContext setup = ConfiguredContext.select("securityOperationManager", NoCheckAndDirectReleaseSecurityOperationManager.class);
		ConfiguredContext.createRoleAndUser(setup, roleId, userId);
		setup.getBean(JdbcTemplate.class).update("insert into FW_ROLE_OPTIONAL_FUNCTION (role_id,tree_item_id) values (?,'0101021')", roleId);
		setup.close();
		return ConfiguredContext.select("securityOperationManager", managerClass);
	}

	@ParameterizedTest
	@ValueSource(classes = { RedisSecurityOperationManager.class, RedisUnionMainProjectSecurityOperationManager.class, OaSecurityOperationManager.class })
	void roleGrantsExactlyItsOperationUntilItsRightsChange(Class managerClass) {
		try (GenericXmlApplicationContext ctx = prepare(managerClass)) {
			SecurityOperationManager manager = ctx.getBean(SecurityOperationManager.class);
			assertEquals(List.of(roleId), manager.getRoles(userId));
			assertTrue(manager.checkUrlValidity(userId, DELETE_ROLE));
			assertFalse(manager.checkUrlValidity(userId, NEW_ROLE));
			assertTrue(manager.isUserHavePrivilege(userId, "0101021"));
			assertFalse(manager.isUserHavePrivilege(userId, "0101020"));
			assertTrue(manager.isNeedSecurityCheck(DELETE_ROLE));
			// SearchRole belongs to no operation, so it needs no check.
			assertFalse(manager.isNeedSecurityCheck("/securitymanage/SearchRole.ajax"));

			// The manager sees the database change only after modifySecurityConfigOfRole reloads
			// the role; after that the two URLs swap results.
			ctx.getBean(JdbcTemplate.class).update("update FW_ROLE_OPTIONAL_FUNCTION set tree_item_id='0101020' where role_id=?", roleId);
			manager.modifySecurityConfigOfRole(roleId);
			assertFalse(manager.checkUrlValidity(userId, DELETE_ROLE));
			assertTrue(manager.checkUrlValidity(userId, NEW_ROLE));
		}
	}

	@Test
	void microModuleManagerAnswersFromTheMainProjectLoad() {
		try (GenericXmlApplicationContext micro = prepare(RedisUnionMicroModuleSecurityOperationManager.class)) {
			SecurityOperationManager manager = micro.getBean(SecurityOperationManager.class);
			// The micro-module manager marks DeleteRole as checked but grants nothing until a
			// main-project manager's context has started.
			assertTrue(manager.isNeedSecurityCheck(DELETE_ROLE));
			assertFalse(manager.checkUrlValidity(userId, DELETE_ROLE));
			// Starting and closing a main-project context writes the shared data that this same
			// manager instance then reads.
			ConfiguredContext.select("securityOperationManager", RedisUnionMainProjectSecurityOperationManager.class).close();
			assertTrue(manager.checkUrlValidity(userId, DELETE_ROLE));
			assertTrue(manager.isUserHavePrivilege(userId, "0101021"));
		}
	}

	/** A URL that an earlier deploy gave an operation is gone once init runs again. */
	@ParameterizedTest
	@ValueSource(classes = { RedisUnionMainProjectSecurityOperationManager.class, RedisUnionMicroModuleSecurityOperationManager.class })
	void initReplacesTheUrlsOfAnOperation(Class managerClass) {
		try (GenericXmlApplicationContext ctx = prepare(managerClass)) {
			SecurityOperationManager manager = ctx.getBean(SecurityOperationManager.class);
			RedisTemplate redis = ctx.getBean(RedisTemplate.class);
			// Plants a stale URL under the operation's prefix-only key, as an earlier deploy would
			// leave it.
			redis.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:删除角色"), "/securitymanage/Old.ajax");
			// Deleting this module's init-lock key lets the explicit init below run again after
			// the startup one.
			redis.delete(RedisUtil.makeKey("init-lock"));
			manager.init();
			manager.loadUser(userId);
			manager.loadRole(roleId);
			assertTrue(manager.checkUrlValidity(userId, DELETE_ROLE));
			// The stale URL fails, so init replaced the set instead of adding to it.
			assertFalse(manager.checkUrlValidity(userId, "/securitymanage/Old.ajax"));
		}
	}

	@Test
	void oaManagerAddsRolesOfCurrentProjectPostsOnly() {
		try (GenericXmlApplicationContext ctx = prepare(OaSecurityOperationManager.class)) {
			String memberId = "m" + System.nanoTime();
			// Each row is a post held from 30 days ago until quit_date; a null interval gives a
			// null quit_date.
			String insertStr = "insert into T_PROJECT_MEMBER_DETAIL (employee_id,post_id,valid_flag,join_date,quit_date) values (?,?,'1',curdate() - interval ? day,curdate() - interval ? day)";
			JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
			jdbc.update(insertStr, memberId, roleId, 30, null);
			// Post 1 ended yesterday, so its role must not be added.
			jdbc.update(insertStr, memberId, "1", 30, 1);
			SecurityOperationManager manager = ctx.getBean(SecurityOperationManager.class);
			manager.loadUser(memberId);
			assertEquals(List.of(roleId), manager.getRoles(memberId));
			assertTrue(manager.checkUrlValidity(memberId, DELETE_ROLE));
		}
	}

	@Test
	void noCheckManagerLetsEverythingThrough() {
		try (GenericXmlApplicationContext ctx = ConfiguredContext.select("securityOperationManager", NoCheckAndDirectReleaseSecurityOperationManager.class)) {
			SecurityOperationManager manager = ctx.getBean(SecurityOperationManager.class);
			assertFalse(manager.isNeedSecurityCheck(DELETE_ROLE));
			assertTrue(manager.checkUrlValidity("nobody", DELETE_ROLE));
			assertTrue(manager.checkRequestValidity(null));
		}
	}
}
