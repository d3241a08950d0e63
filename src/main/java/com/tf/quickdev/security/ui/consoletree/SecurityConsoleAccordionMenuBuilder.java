/*
 * Caches a module's menu tree in memory in two forms keyed by module id plus the user's role ids:
 * a single-quoted script literal and a JSONObject. Both are built on a miss by walking from the
 * module's active root through active children in display_order, and privilege is checked per node
 * during the build. init must run after the setters, because it creates the maps and preloads each
 * module's active rows; a lookup before init hits null maps.
 */
package com.tf.quickdev.security.ui.consoletree;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.ui.consoletree.ConsoleTreeMenuBuilder;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;
import com.tf.quickdev.security.SecurityOperationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds the same menu tree as the Redis builder, but caches it in per-instance maps, and also
 * renders it as a single-quoted script literal. Entries stay until removeMenuJsonObjectCache drops
 * them.
 */
public class SecurityConsoleAccordionMenuBuilder implements ConsoleTreeMenuBuilder {

	/**
	 * Every node built by getMenuItemMap logs its literal at info level, so one build of an n-node
	 * tree writes n lines, each including its subtree.
	 */
	private static final Log log = LogFactory.getLog( SecurityConsoleAccordionMenuBuilder.class );
	
	private SecurityOperationManager securityOperationManager;	
	/**
	 * Maps module prefix to that module's active rows, ordered by parent_menu_id then
	 * display_order. It is written only by init and initAllTreeMenu.
	 */
	public HashMap menuItemListMap;
	public JdbcTemplate jdbcTemplate;
	/**
	 * Maps "module_roles" keys to script literals; two threads missing on the same key may both
	 * build it, and the later put wins.
	 */
	private Map menuTreeScriptMap;
	/**
	 * Holds the JSONObject instances themselves, so callers receive the cached object and any
	 * change they make alters the cache.
	 */
	private Map menuItemJSonObjectMap;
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

	public void init() {
		menuItemListMap = new HashMap();
		menuTreeScriptMap = new ConcurrentHashMap();
		menuItemJSonObjectMap = new ConcurrentHashMap();
		
		// module_id and menu_id_prefix are both the first two characters of each active root's
		// menu_id; e.g. root "0100" gives "01" for both.
		String selectStr = "select substr(menu_id, 1, 2) module_id,substr(menu_id, 1, 2) menu_id_prefix  from "+frameworkTableNameSet.getMenuItem()+" where PARENT_MENU_ID='-1' and state='Y'";
		List rootMenuIdList = jdbcTemplate.queryForList(selectStr);
		this.initAllTreeMenu( rootMenuIdList );
	}
	

	/**
	 * Issues one query per root row. Two roots sharing a prefix write the same key, and the later
	 * one wins.
	 */
	public void initAllTreeMenu( List rootMenuIdList ){
		
		for( int i=0; i<rootMenuIdList.size(); i++ ){
		
			Map moduleMap = (Map)rootMenuIdList.get(i);
			String moduleId = (String)moduleMap.get("module_id");
			String menuIdPrefix = (String)moduleMap.get("menu_id_prefix");
			String menuSelectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND menu_id like '"+menuIdPrefix+"%' order by parent_menu_id,display_order";
			List menuNodeList = jdbcTemplate.queryForList( menuSelectStr );
			menuItemListMap.put( moduleId, menuNodeList );
		}
	}


	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	
	public String getTreemenuJsScriptStr( String moduleId, String userId, HttpSession session ) {
		
		List<String> roleIdList = securityOperationManager.getRoles(userId);
		String roleIdCommaStr = StringUtils.makeCommaStr(roleIdList);
		// Keys follow moduleId, "_" and the comma-joined role ids, e.g. module "01" with roles [a,
		// b] gives "01_a,b", so users sharing a role list share the literal.
		String menuJsStr = (String)menuTreeScriptMap.get(moduleId+"_"+roleIdCommaStr);
		if( menuJsStr == null ){
			menuJsStr = transformToTreeMenuJsScriptStr( moduleId, userId );
			menuTreeScriptMap.put( moduleId+"_"+roleIdCommaStr, menuJsStr );
		}
		return menuJsStr;
	}
	
	private String transformToTreeMenuJsScriptStr( String moduleId, String userId ){
		
		String menuIdPrefix = moduleId;
		// If no active root starts with the prefix, get(0) throws IndexOutOfBoundsException and
		// nothing is cached.
		String menuSelectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND menu_id like ? and  parent_menu_id='-1'";
		List menuItemList = jdbcTemplate.queryForList( menuSelectStr, menuIdPrefix+"%" );
		String rootMenuItemId = (String)((Map)menuItemList.get(0)).get("menu_id");
		Map menuItemMap = getMenuItemMap( rootMenuItemId, userId, true );
		return (String)menuItemMap.get("htmlStr");
	}
	

	/**
	 * Returns the node's own row map with an extra "htmlStr" entry holding its literal; a parent
	 * reads each child's literal from that entry to splice it into its own.
	 */
	private Map getMenuItemMap( String menuId, String userId, boolean isRoot ){
		
		String selectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where menu_id='"+menuId+"'";
		Map menuItemMap = jdbcTemplate.queryForMap( selectStr );
		String iconStr = (String)menuItemMap.get("icon");
		
		String subSelectStr = "select menu_id from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND  parent_menu_id='"+menuId+"' order by display_order";
		List<String> subMenuItemIdList = jdbcTemplate.query( subSelectStr, new ListOfOneStringFieldRowMapper() );
		int subCount = subMenuItemIdList.size();
		boolean haveChildren = ( subCount != 0 );
		List subMenuItemList = new ArrayList( );
		
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		buf.append("'id':'"+menuItemMap.get("menu_id" )+"',");
		
		String typeValue = "";
		// The top call is always "root"; below it a node with active children is "node" and a
		// childless one is "leaf".
		if( isRoot ){
			typeValue = "root";
			buf.append( "'type':'root',");
		}else{
			typeValue = (haveChildren ? "node" : "leaf" );
			buf.append( "'type':'"+typeValue+"',");
		}
		// A blank icon falls back to the type name, so a childless non-root node gets "leaf.png".
		if( iconStr == null || iconStr.trim().equals("") ){
			iconStr = typeValue + ".png";
		}
		
		// 标题中的反斜杠和单引号转义，保持字面量完整
		String titleStr = String.valueOf(menuItemMap.get("menu_title")).replace("\\", "\\\\").replace("'", "\\'");
		// text and title both carry the escaped title.
		buf.append("'text':'"+titleStr+"',");
		buf.append("'title':'"+titleStr+"',");
		buf.append("'icon':'"+iconStr+"',");
		
		//判定用户是否有该节点的权限
		boolean isHavePri = securityOperationManager.isUserHavePrivilege( userId, menuId );
		// Without privilege the node keeps an empty action, so its permitted descendants remain
		// reachable.
		if( isHavePri ){
			buf.append("'action':'"+menuItemMap.get("start_url")+"'");
		}else{
			buf.append("'action':''");
		}
		
		// Children are joined with commas and no trailing one, e.g. two leaves give
		// ",'nodes':[{...},{...}]". Leaves omit the nodes key entirely.
		if( haveChildren ){
			buf.append( ",'nodes':[");
			for( int i=0; i<subCount; i++ ){
				String subMenuItemId = subMenuItemIdList.get(i);
				Map subMenuItemMap = getMenuItemMap( subMenuItemId, userId, false );
				subMenuItemList.add( subMenuItemMap );
				buf.append( subMenuItemMap.get("htmlStr") );
				if( i < (subCount-1) ){
					buf.append(",");
				}
			}
			buf.append( "]");
		}
		buf.append("}");
		log.info(buf.toString());
		menuItemMap.put( "htmlStr", buf.toString() );
		
		return menuItemMap;
	}
	
	
	/**
	 * Both caches are matched by substring, so roleId "3" also clears keys with role "13" or a
	 * module id containing "3". Key arrays are copied before removal.
	 */
	@Override
	public void removeMenuJsonObjectCache(String roleId) {
		
		Object[] menuJsArr = menuTreeScriptMap.keySet().toArray();
		for(int i=0;i<menuJsArr.length;i++) {
			if(menuJsArr[i].toString().indexOf(roleId) != -1) {
				menuTreeScriptMap.remove(menuJsArr[i]);
			}
		}
		
		Object[] menuItemJSonArr = menuItemJSonObjectMap.keySet().toArray();
		for(int i=0;i<menuItemJSonArr.length;i++) {
			if(menuItemJSonArr[i].toString().indexOf(roleId) != -1) {
				menuItemJSonObjectMap.remove(menuItemJSonArr[i]);
			}
		}
	}

	/**
	 * Lists top-level modules by two-character prefix, keeping those where some role-menu row for
	 * one of the user's roles shares the prefix, sorted by display_order.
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

	public JSONObject getMenuItemInModule(String moduleId, String userId,
			HttpSession session) {
		List<String> roleIdList = securityOperationManager.getRoles(userId);
		String roleIdCommaStr = StringUtils.makeCommaStr(roleIdList);
		// A miss is a plain null here, since the map holds JSONObject values directly.
		JSONObject menuItemJson=(JSONObject)menuItemJSonObjectMap.get(moduleId+"_"+roleIdCommaStr);
		if(menuItemJson==null){
			menuItemJson=transformToMenuItemJSonObject(moduleId,userId);
			menuItemJSonObjectMap.put(moduleId+"_"+roleIdCommaStr,menuItemJson);
		}
		return menuItemJson;
	}

	private JSONObject transformToMenuItemJSonObject( String moduleId, String userId ){
		
		String menuIdPrefix = moduleId;
		String menuSelectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND menu_id like ? and  parent_menu_id='-1'";
		List menuItemList = jdbcTemplate.queryForList( menuSelectStr, menuIdPrefix+"%" );
		String rootMenuItemId = (String)((Map)menuItemList.get(0)).get("menu_id");
		return getMenuItemJSONObject( rootMenuItemId, userId, true );
	}

	/**
	 * Each call issues two queries, one for the node's row and one for its active children, then
	 * recurses in display_order. queryForMap throws unless exactly one row matches, and leaves get
	 * an empty children array.
	 */
	private JSONObject getMenuItemJSONObject(String menuItemId, String userId,
			boolean isRoot) {
		
		String selectStr = "select * from "+frameworkTableNameSet.getMenuItem()+" where menu_id='"+menuItemId+"'";
		Map menuItemMap = jdbcTemplate.queryForMap( selectStr );
		
		String subSelectStr = "select menu_id from "+frameworkTableNameSet.getMenuItem()+" where state='Y' AND parent_menu_id='"+menuItemId+"' order by display_order";
		List<String> subMenuItemIdList = jdbcTemplate.query( subSelectStr, new ListOfOneStringFieldRowMapper() );
		int subCount = subMenuItemIdList.size();
		boolean haveChildren = ( subCount != 0 );
		JSONObject menuJSonObject=new JSONObject();
		List subMenuItemList = new ArrayList( );
		
		menuJSonObject.put("menuId", menuItemMap.get("menu_id"));
		menuJSonObject.put("name", menuItemMap.get("menu_title"));
		menuJSonObject.put( "icon", menuItemMap.get("icon" ) );
		
		//判定用户是否有该节点的权限，无权限时page为空串
		boolean isHavePri = securityOperationManager.isUserHavePrivilege( userId, menuItemId );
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
			menuJSonObject.put("children", new JSONObject[0]);
		}
		
		
		return menuJSonObject;
	}

}
