/*
 * Serves the role administration screens: searching, creating, editing and deleting roles, and
 * choosing which menu and function items each role may use. Each handler hands persistence to
 * RoleDao or MenuDao. After a change that affects access it updates SecurityOperationManager and
 * drops that role's cached console menu, so the next menu render is rebuilt from the database. The
 * @Security annotation groups the request URLs into four named operations. Database failures are
 * caught and reported through isOk and message fields instead of being thrown to the caller.
 */
package com.tf.quickdev.security.ui.securitymanage.role;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.component.seq.DatabaseAutoIncreaseSequenceGenerator;
import com.tf.quickdev.component.ui.consoletree.ConsoleTreeMenuBuilder;
import com.tf.quickdev.component.ui.datapool.StabilityUiDataPool;
import com.tf.quickdev.mvc.Data;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.security.SecurityOperationManager;
import com.tf.quickdev.security.anno.Operation;
import com.tf.quickdev.security.anno.Security;
import com.tf.quickdev.security.ui.securitymanage.UserAndRoleExtendFieldInfo;
import com.tf.quickdev.security.ui.securitymanage.menu.MenuDao;
import com.tf.quickdev.security.ui.securitymanage.menu.MenuItem;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Controller
@Security({ @Operation(name = "建立角色", url = "SaveNewRoleInfo.ajax"),
		@Operation(name = "修改角色", url = "SaveModifyRoleInfo.ajax,ModifyRoleInfo.ajax,"),
		@Operation(name = "删除角色", url = "DeleteRole.ajax"),
		@Operation(name = "配置角色权限", url = "SaveRoleSecurityConfigInfo.ajax,DispModifyRolePage.ajax,GetAllFunctionMenuItem.ajax") })
public class RoleController {
	private static final Log log = LogFactory.getLog(RoleController.class);

	@Resource
	private MenuDao menuDao;
	@Resource
	private RoleDao roleDao;
	@Resource
	private UserAndRoleExtendFieldInfo userAndRoleExtendFieldInfo;
	@Resource
	private DatabaseAutoIncreaseSequenceGenerator seqGenerator;
	@Resource
	private StabilityUiDataPool pool;

	@Resource
	private SecurityOperationManager securityOperationManager;
	@Resource
	private ConsoleTreeMenuBuilder consoleAccordionMenuBuilder;

	@Url("SearchRole.ajax")
	@Ajax
	public List searchRoleList(Map paramMap) {
		return roleDao.searchRoles(paramMap);
	}

	@Url("DeleteRole.ajax")
	@Ajax
	public JSONObject deleteRole(@Para("id") String roleId) {
		boolean isOk = true;
		JSONObject jsonObject = new JSONObject();

		try {
			// The delete SQL skips any role still referenced in the role-user table, so a count
			// other than 1 means the role is in use or absent. For example, role "5" held by a
			// user gives 0 and the handler returns early, leaving its menu links and caches
			// untouched.
			if (roleDao.deleteRole(roleId) != 1) {
				jsonObject.put("isOk", false);
				jsonObject.put("id", roleId);
				jsonObject.put("msg", "该角色已经被使用，删除失败!");
				return jsonObject;
			}
			// Menu links are removed only after the role row is gone, and the in-memory security
			// setup and menu cache are cleared only after both deletes succeed.
			roleDao.deleteRoleAndMenu(roleId);

			// 重置远程方法权限设置。
			securityOperationManager.removeRole(roleId);
			consoleAccordionMenuBuilder.removeMenuJsonObjectCache(roleId);
		} catch (Exception ex) {
			ex.printStackTrace();
			isOk = false;
		}

		// Reached on success and after a caught exception; the in-use case has already returned.
		jsonObject.put("isOk", isOk);
		jsonObject.put("id", roleId);
		jsonObject.put("msg", isOk ? "成功删除选中的角色信息!" : "删除角色信息失败!");
		return jsonObject;
	}

	// Returns the same role row as modifyRolePage; the two URLs sit under different operations in
	// @Security (permission configuration and modification).
	@Url("DispModifyRolePage.ajax")
	@Ajax
	public Data dispModifyRolePage(@Para("id") String roleId) {
		return new Data(roleDao.getRoleInfoMap(roleId));
	}

	@Url("ModifyRoleInfo.ajax")
	@Ajax
	public Data modifyRolePage(@Para("id") String roleId) {
		return new Data(roleDao.getRoleInfoMap(roleId));
	}

	@Url("SaveModifyRoleInfo.ajax")
	@Ajax
	public Data saveModifyRoleInfo(Role role, Map paraMap) {
		boolean isOk = true;
		try {
			roleDao.saveModifyRoleInfo(role);
			// Extension columns are written after the base columns, in the same row keyed by the
			// request's id parameter.
			roleDao.saveRoleExtendFieldInfo(paraMap, userAndRoleExtendFieldInfo);

			// 更新菜单缓存。
			consoleAccordionMenuBuilder.removeMenuJsonObjectCache(role.getId());
		} catch (Exception ex) {
			ex.printStackTrace();
			isOk = false;
		}

		Data data = new Data();
		data.add("isOk", isOk);
		data.add("msg", (isOk ? "修改角色信息成功 ！ " : "数据库异常，修改角色信息失败 ！"));
		data.add("id", role.getId());
		return data;
	}

	@Url("SaveNewRoleInfo.ajax")
	@Ajax
	public Data saveNewRoleInfo(Role role) {
		boolean isOk = true;
		try {
			// The id comes from the "role_id" sequence before the insert. The response reports
			// whatever id the role holds, even on failure.
			role.setId(seqGenerator.generateNextSequence("role_id"));
			roleDao.createNewRole(role);
		} catch (Exception ex) {
			ex.printStackTrace();
			isOk = false;
		}

		Data data = new Data();
		data.add("isOk", isOk);
		data.add("msg", (isOk ? "建立角色成功 ！ " : "数据库异常，建立角色出错 ！"));
		data.add("id", role.getId());
		return data;
	}

	@Url("SaveRoleSecurityConfigInfo.ajax")
	public JSONObject saveRoleSecurityConfigInfo(@Para("roleId") String roleId,
			@Para("haveItemIdCommaStr") String haveItemIdCommaStr) {
		// A null or empty string becomes an empty array, so clearing every item saves an empty
		// selection. Otherwise "3,7,12" becomes ["3","7","12"].
		String[] haveItemIdArr = null;
		if (StringUtils.isEmpty(haveItemIdCommaStr))
			haveItemIdArr = new String[] {};
		else
			haveItemIdArr = haveItemIdCommaStr.split(",");
		String returnMsg = "保存角色配置信息成功!";
		try {
			menuDao.saveRoleSecurityConfig(roleId, haveItemIdArr);
			// Runs after the database save so the security manager reloads the role's new
			// configuration.
			securityOperationManager.modifySecurityConfigOfRole(roleId);

			// 更新菜单缓存。
			consoleAccordionMenuBuilder.removeMenuJsonObjectCache(roleId);
		} catch (Exception ex) {
			ex.printStackTrace();
			returnMsg = "操作失败 ! 数据库异常,请通知管理员 .";
		}
		JSONObject json = new JSONObject();
		json.put("returnMsg", returnMsg);
		return json;

	}

	@Url("GetAllFunctionMenuItem.ajax")
	public JSONObject getAllFunctionMenuItem(@Para("roleId") String roleId) {
		// A synthetic root with id "0" and empty text wraps every menu and function item into one
		// tree. The two id lists let the client mark what the role already has.
		MenuItem rootMenuItem = new MenuItem();

		rootMenuItem.setId("0");
		rootMenuItem.setText("");
		rootMenuItem.setItem(menuDao.getAllMenuAndFunctionItem());

		List optionalFunctionItemIdList = menuDao.getRoleHaveOptionalFunctionList(roleId);
		List menuItemIdList = menuDao.getRoleHaveMenuItemList(roleId);

		JSONObject json = new JSONObject();
		json.put("optionalFunctionItemIdList", optionalFunctionItemIdList);
		json.put("menuItemIdList", menuItemIdList);
		json.put("allMenuItem", rootMenuItem);

		// The whole payload is serialized here only so it can be logged at info level.
		String jsonStr = json.toString();
		log.info(jsonStr);

		return json;
	}

}
