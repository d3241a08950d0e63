/*
 * Builds a per-module JSON menu tree for a user from the menu-item table and keeps it as JSON text
 * in one Redis hash. getMenuItemInModule looks up the hash field named by module id plus the
 * user's role ids. On a miss it finds the module's active root row, walks the active children
 * depth-first in display_order, and blanks the page of any node the user lacks privilege for
 * before storing the result. Cached fields stay until removeMenuJsonObjectCache drops those
 * matching a role or reloadTreeMenu deletes the whole hash. getModuleInfoList separately lists the
 * top-level modules reachable through the user's roles.
 */
package com.tf.quickdev.security.ui.consoletree;

import com.tf.common.util.lang.StringUtils;
import com.tf.common.util.redis.RedisUtil;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.ui.consoletree.ConsoleTreeMenuBuilder;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;
import com.tf.quickdev.security.SecurityOperationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisSecurityConsoleAccordionMenuBuilder implements ConsoleTreeMenuBuilder {

	/**
	 * Only this field is injected by annotation; the other collaborators arrive through setters
	 * and must be set before any lookup runs.
	 */
	@Autowired
	private RedisTemplate<String,Object> redisTemplate;
	private SecurityOperationManager securityOperationManager;	
	public JdbcTemplate jdbcTemplate;
	private FrameworkTableNameSet frameworkTableNameSet;
	
	public SecurityOperationManager getSecurityOperationManager() {
		return securityOperationManager;
	}

	public void setSecurityOperationManager(
			SecurityOperationManager securityOperationManager) {
		this.securityOperationManager = securityOperationManager;
	}
	

	public FrameworkTableNameSet getFrameworkTableNameSet() {
		return frameworkTableNameSet;
	}

	public void setFrameworkTableNameSet(FrameworkTableNameSet frameworkTableNameSet) {
		this.frameworkTableNameSet = frameworkTableNameSet;
	}

	/**
	 * Nothing is preloaded here; the Redis hash is filled lazily on the first lookup for each
	 * module and role set.
	 */
	public void init() {
	}

	/**
	 * moduleId is not used; deleting the hash key clears cached trees for every module and every
	 * role set at once.
	 */
	public void reloadTreeMenu(String moduleId) {
		redisTemplate.delete(RedisUtil.makeKey("menuItemJSonObjectMap"));
	}

	
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	
	@Override
	public void removeMenuJsonObjectCache(String roleId) {
		
		// Matching is a plain substring test on the whole "module_roles" field name, so roleId "2"
		// removes both "01_2,5" and "01_12", and also any field whose module id contains "2".
		Set keySet = redisTemplate.opsForHash().keys(RedisUtil.makeKey("menuItemJSonObjectMap"));
		Object[] menuJsArr = keySet.toArray();
		for(int i=0;i<menuJsArr.length;i++) {
			if(menuJsArr[i].toString().indexOf(roleId) != -1) {
				redisTemplate.opsForHash().delete(RedisUtil.makeKey("menuItemJSonObjectMap"), menuJsArr[i]);
			}
		}
	}

	/**
	 * Returns one row per top-level module, with menu_id cut to its first two characters as the
	 * module prefix. A module is kept only if some role-menu row for one of the user's roles
	 * shares that prefix, and rows are sorted by display_order.
	 */
	public List getModuleInfoList(String userId) {
		StringBuffer sql=new StringBuffer();
		sql.append("select substr(menu_id, 1, 2) as menu_id,display_order,menu_title ,start_url,icon ");
		sql.append("from "+frameworkTableNameSet.getMenuItem()+" w where w.parent_menu_id='-1' AND state='Y' ");
		sql.append("and substr(menu_id, 1, 2) in(");
		sql.append("select distinct substr(menu_id, 1, 2) from "+frameworkTableNameSet.getRoleMenuTableName()+" t,"+frameworkTableNameSet.getRoleUserTableName()+" q ");
		sql.append("where t.role_id=q.role_id and q.user_id = ?");
		sql.append(") order by display_order asc");
		return jdbcTemplate.queryForList(sql.toString(), userId);
	}



	public JSONObject getMenuItemInModule(String moduleId, String userId, HttpSession session) {
		List<String> roleIdList = securityOperationManager.getRoles(userId);
		String roleIdCommaStr = StringUtils.makeCommaStr(roleIdList);
		// The field name is moduleId, "_" and the role ids joined by StringUtils.makeCommaStr, so
		// every user with the same role list shares one cached tree. On a miss, get returns null
		// and JSONObject.fromObject turns it into a JSON null object, which isNullObject detects.
		JSONObject menuItemJson=JSONObject.fromObject(redisTemplate.opsForHash().get(RedisUtil.makeKey("menuItemJSonObjectMap"),moduleId+"_"+roleIdCommaStr) );
		if(menuItemJson.isNullObject()){
			menuItemJson = transformToMenuItemJSonObject( moduleId, userId );
			// The tree is stored as text, and later hits reparse it through fromObject above.
			redisTemplate.opsForHash().put(RedisUtil.makeKey("menuItemJSonObjectMap"),moduleId+"_"+roleIdCommaStr,menuItemJson.toString());
			
		}
		return menuItemJson;
	}

	private JSONObject transformToMenuItemJSonObject( String moduleId, String userId ){
		
		String menuIdPrefix = moduleId;
		// The root is the active row with parent '-1' whose menu_id starts with the module id. If
		// no row matches, get(0) throws IndexOutOfBoundsException; if several match, the first
		// returned wins.
		String menuSelectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND menu_id like ? and  parent_menu_id='-1'";
		List menuItemList = jdbcTemplate.queryForList( menuSelectStr, menuIdPrefix+"%" );
		String rootMenuItemId = (String)((Map)menuItemList.get(0)).get("menu_id");
		return getMenuItemJSONObject( rootMenuItemId, userId, true );
	}



	/**
	 * Each call issues two queries, one for the node's row and one for its active children, then
	 * recurses. queryForMap throws unless exactly one row has that menu_id, and inactive children
	 * are never visited, so their whole subtrees drop out.
	 */
	private JSONObject getMenuItemJSONObject(String menuItemId, String userId, boolean isRoot ){
		
		String selectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where menu_id='"+menuItemId+"'";
		Map menuItemMap = jdbcTemplate.queryForMap( selectStr );
		
		String subSelectStr = "select menu_id from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND parent_menu_id='"+menuItemId+"' order by display_order";
		List<String> subMenuItemIdList = jdbcTemplate.query( subSelectStr, new ListOfOneStringFieldRowMapper() );
		int subCount = subMenuItemIdList.size();
		boolean haveChildren = (subCount != 0);
		JSONObject menuJSonObject=new JSONObject();
		List subMenuItemList = new ArrayList( );
		
		menuJSonObject.put("menuId", menuItemMap.get("menu_id"));
		menuJSonObject.put("name", menuItemMap.get("menu_title"));
		menuJSonObject.put( "icon", menuItemMap.get("icon" ) );
		
		//判定用户是否有该节点的权限，无权限时page为空串
		boolean isHavePri = securityOperationManager.isUserHavePrivilege( userId, menuItemId );
		// A node without privilege keeps its place with an empty page, so its permitted
		// descendants stay reachable in the tree.
		if( isHavePri ){
			menuJSonObject.put("page", menuItemMap.get("start_url"));
		}else{
			menuJSonObject.put("page","");
		}
		
		if( haveChildren ){
			JSONObject[] childrenArr = new JSONObject[subCount];
			
			for( int i=0; i<subCount; i++ ){
				String subMenuItemId = subMenuItemIdList.get(i);
				childrenArr[i] = getMenuItemJSONObject(subMenuItemId, userId, false);
			}
			menuJSonObject.put("children", childrenArr);
		}else{
			// Leaves still get an empty children array, so every node in the output carries the
			// key.
			menuJSonObject.put("children", new JSONObject[0]);
		}
		
		return menuJSonObject;
	}

}
