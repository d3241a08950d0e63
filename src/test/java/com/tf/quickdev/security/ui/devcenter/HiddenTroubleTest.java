/*
 * Checks the developer-centre reports that list configuration problems, calling them through the
 * admin session from WebTestSupport. A temporary menu row names a forcing function that no
 * operation defines. The nested controller declares two operations on one URL that no handler
 * serves. The test expects each report to list exactly these problems, or to include them.
 */
package com.tf.quickdev.security.ui.devcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.security.WebTestSupport;
import com.tf.quickdev.security.anno.Operation;
import com.tf.quickdev.security.anno.Security;

import java.util.Map;

import net.sf.json.JSONArray;

import org.junit.jupiter.api.Test;

class HiddenTroubleTest extends WebTestSupport {

	/** Found by the component scan like any controller: two operations claim one URL that no handler serves. */
	@Controller
	@Security({ @Operation(name = "测试甲", url = "Shared.ajax"), @Operation(name = "测试乙", url = "Shared.ajax") })
	public static class SharedUrlController {
	}

	@Test
	void reportsListWhatTheyShould() throws Exception {
		// The row's forcing function is 不存在的操作, which no operation declares. The row is deleted in
		// finally so later reports don't include it.
		jdbc.update("insert into FW_MENU_ITEM (menu_id,parent_menu_id,menu_title,display_order,forcing_function,optional_function,state)"
				+ " values ('090000','-1','测试菜单',9,'不存在的操作','','Y')");
		try {
			assertEquals(JSONArray.fromObject(new Object[] { Map.of("notExistFunction", "不存在的操作", "menuId", "090000", "menuTitle", "测试菜单") }),
					admin.list("/NotExistFunctionList.ajax"));
		} finally {
			jdbc.update("delete from FW_MENU_ITEM where menu_id='090000'");
		}

		// Only one URL is shared. Its functionNames field joins both operation names with commas.
		JSONArray notUnique = admin.list("/NotUniqueUrlList.ajax");
		assertEquals(1, notUnique.size());
		assertEquals("/Shared.ajax", notUnique.getJSONObject(0).get("url"));
		assertEquals(2, notUnique.getJSONObject(0).getString("functionNames").split(",").length);

		// The reply is read as raw text. 新增用户 points at CreateBtn.ajax and must be listed there,
		// while SaveNewUserInfo.ajax must not appear.
		String notExistUrls = admin.body("/ReferenceNotExistUrlSecurityOperationList.ajax");
		assertTrue(notExistUrls.contains("{\"operationName\":\"新增用户\",\"url\":\"/securitymanage/CreateBtn.ajax\"}"), notExistUrls);
		assertTrue(notExistUrls.contains("/Shared.ajax"));
		assertFalse(notExistUrls.contains("/securitymanage/SaveNewUserInfo.ajax"));

		// The operations declared only by the test controller are reported as unused, while 新增用户
		// must not be.
		JSONArray notUsing = admin.list("/NotUsingFunctionNameList.ajax");
		assertTrue(notUsing.contains("测试甲") && notUsing.contains("测试乙"));
		assertFalse(notUsing.contains("新增用户"));
	}
}
