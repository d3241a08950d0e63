/*
 * Tests two accordion menu builders against a database. A fresh role and user are granted menu
 * rows 010000, 010100 and 010102, then each builder's tree for module 01 is checked before and
 * after a further grant of 010101. The shared checkTree helper shows that a changed grant reaches
 * the tree only after the builder's cached JSON for the role is removed. The security builder test
 * also checks the script form of the tree, and that an apostrophe in a menu title still yields
 * parsable JSON. The Redis builder test checks that a reload drops the cached map key.
 */
package com.tf.quickdev.security.ui.consoletree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.common.util.redis.RedisUtil;
import com.tf.quickdev.component.ui.consoletree.ConsoleTreeMenuBuilder;
import com.tf.quickdev.security.ConfiguredContext;
import com.tf.quickdev.security.SecurityOperationManager;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

class MenuBuildersTest {
	/**
	 * Time-based ids give each test instance its own role and user, so repeated runs do not
	 * collide on existing rows.
	 */
	private final String roleId = "r" + System.nanoTime();
	private final String userId = "u" + System.nanoTime();

	/**
	 * A first context creates the role, the user and the three grants, and is then closed. The
	 * caller gets a second, fresh context, which it owns and must close; both tests do this with
	 * try-with-resources.
	 */
	private GenericXmlApplicationContext prepare(Class builderClass) {
		GenericXmlApplicationContext setup = ConfiguredContext.select("consoleAccordionMenuBuilder", builderClass);
		ConfiguredContext.createRoleAndUser(setup, roleId, userId);
		setup.getBean(JdbcTemplate.class).update("insert into FW_ROLE_MENU (role_id,menu_id) values (?,'010000'),(?,'010100'),(?,'010102')", roleId, roleId, roleId);
		setup.close();
		return ConfiguredContext.select("consoleAccordionMenuBuilder", builderClass);
	}

	/** The pages of 用户管理 and 角色管理 in the tree of module 01. */
	private static List<Object> pages(JSONObject tree) {
		// The root must be the module's top item. Its first child is the security group, whose
		// first two children are the user page and the role page, in that order.
		assertEquals("010000", tree.get("menuId"));
		JSONObject security = tree.getJSONArray("children").getJSONObject(0);
		return List.of(security.getJSONArray("children").getJSONObject(0).get("page"), security.getJSONArray("children").getJSONObject(1).get("page"));
	}

	/** Only the granted page shows; a role's new rights show once its cache entries are removed. */
	private void checkTree(GenericXmlApplicationContext ctx, List moduleInfoList, Function<String, JSONObject> menuItemInModule) {
		assertEquals("01", ((Map) moduleInfoList.get(0)).get("menu_id"));
		// With 010102 granted but not 010101, the user page's action is empty while the role page
		// keeps its URL.
		assertEquals(List.of("", "securitymanage/role.html"), pages(menuItemInModule.apply("01")));

		ctx.getBean(JdbcTemplate.class).update("insert into FW_ROLE_MENU (role_id,menu_id) values (?,'010101')", roleId);
		// Refreshing the role's security config alone leaves the tree as it was, and the user page
		// stays empty. Only removeMenuJsonObjectCache for the role makes the new grant show.
		ctx.getBean(SecurityOperationManager.class).modifySecurityConfigOfRole(roleId);
		assertEquals("", pages(menuItemInModule.apply("01")).get(0));
		ctx.getBean(ConsoleTreeMenuBuilder.class).removeMenuJsonObjectCache(roleId);
		assertEquals(List.of("securitymanage/user.html", "securitymanage/role.html"), pages(menuItemInModule.apply("01")));
	}

	@Test
	void securityBuilderTreeAndScriptFollowTheRights() {
		try (GenericXmlApplicationContext ctx = prepare(SecurityConsoleAccordionMenuBuilder.class)) {
			SecurityConsoleAccordionMenuBuilder builder = ctx.getBean(SecurityConsoleAccordionMenuBuilder.class);
			// The script is a single-quoted object literal whose root id is the module's top item.
			String script = builder.getTreemenuJsScriptStr("01", userId, null);
			assertTrue(script.startsWith("{'id':'010000','type':'root'"), script);
			assertTrue(script.contains("'text':'用户管理','title':'用户管理','icon':'leaf.png','action':''"), script);
			assertTrue(script.contains("'action':'securitymanage/role.html'"), script);
			checkTree(ctx, builder.getModuleInfoList(userId), moduleId -> builder.getMenuItemInModule(moduleId, userId, null));
			// checkTree has granted 010101 and cleared the cache, so a script fetched now carries
			// the user page URL.
			assertTrue(builder.getTreemenuJsScriptStr("01", userId, null).contains("'action':'securitymanage/user.html'"));

			JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
			// The doubled quote is SQL's escape, so the stored title holds one apostrophe. The
			// script is then parsed as JSON, and the parsed text must equal that title.
			jdbc.update("update FW_MENU_ITEM set menu_title='角色''管理' where menu_id='010102'");
			try {
				// Clearing the role's cache makes the builder read the changed title.
				builder.removeMenuJsonObjectCache(roleId);
				JSONObject tree = JSONObject.fromObject(builder.getTreemenuJsScriptStr("01", userId, null));
				assertEquals("角色'管理", tree.getJSONArray("nodes").getJSONObject(0).getJSONArray("nodes").getJSONObject(1).get("text"));
			} finally {
				// The original title is restored even if the assertion fails, so other tests see
				// the usual tree.
				jdbc.update("update FW_MENU_ITEM set menu_title='角色管理' where menu_id='010102'");
			}
		}
	}

	@Test
	void redisBuilderTreeFollowsTheRightsAndReloads() {
		try (GenericXmlApplicationContext ctx = prepare(RedisSecurityConsoleAccordionMenuBuilder.class)) {
			RedisSecurityConsoleAccordionMenuBuilder builder = ctx.getBean(RedisSecurityConsoleAccordionMenuBuilder.class);
			checkTree(ctx, builder.getModuleInfoList(userId), moduleId -> builder.getMenuItemInModule(moduleId, userId, null));
			// After reloadTreeMenu for module 01, no Redis key may exist under the name
			// RedisUtil.makeKey builds for menuItemJSonObjectMap.
			builder.reloadTreeMenu("01");
			assertFalse(ctx.getBean(RedisTemplate.class).hasKey(RedisUtil.makeKey("menuItemJSonObjectMap")));
		}
	}
}
