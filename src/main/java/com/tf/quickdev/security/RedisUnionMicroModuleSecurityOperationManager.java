/*
 * Keeps role-based access data in Redis and answers permission checks from it. init, gated by
 * RedisUtil.canJobRun, stores what SecurityAnnotationInfoLoader collects from @Security beans: the
 * set of URLs needing checks, a URL-to-operation hash, the operation names and one
 * urlSet:<operation> set per operation. loadRole reads a role's menu items from the database and
 * maps each to operation URLs through getUrl and getUrlSet. It writes the results to
 * operationUrlSet:<role> and menuIdSet:<role>. loadUser stores a user's role ids as one comma
 * string in the user2RolesMap hash. The checks read only these keys, so init must run before
 * loadRole, and loadRole and loadUser must run before a check can pass.
 */
package com.tf.quickdev.security;

import com.tf.common.util.lang.StringUtils;
import com.tf.common.util.redis.RedisUtil;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;
import com.tf.quickdev.mvc.RequestUtils;
import com.tf.quickdev.security.anno.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 以Spring redis为技术支撑，实现SecurityOperationManager
 */
@Component
public class RedisUnionMicroModuleSecurityOperationManager implements SecurityOperationManager {
	/**
	 * Holds every Redis key this class reads or writes; all keys are built with
	 * RedisUtil.makeKeyWithOutVersionAndModuleInfo.
	 */
	@Autowired
	private RedisTemplate<String, Object> redisTemplate;
	
	/**
	 * Session attribute name that checkRequestValidity(HttpServletRequest) reads the user id from.
	 */
	private String keyOfUserId = "user_id";
	
	@Resource
	private ApplicationContext applicationContext;
	
	/**
	 * Runs the role, menu and menu-item queries in loadUser, loadRole and getUrl; setJdbcTemplate
	 * can replace it.
	 */
	@Resource
	private JdbcTemplate jdbcTemplate;
	
	@Resource
	private FrameworkTableNameSet frameworkTableNameSet;
	
	//工程启动时的初始化
	@Override
	public void init() {
		//只有一个实例才能执行下面的代码
		if (RedisUtil.canJobRun(redisTemplate, RedisUtil.makeKey("init-lock"))) {
			//加载@Security和@SecurityOperation注解信息
			Map<String, Object> securityBeanMap = applicationContext.getBeansWithAnnotation(Security.class);
			// The returned array is positional: [0] is the URL set needing checks, [1] is url to
			// operation name, [2] is operation name to URL set.
			Object[] returnArr = SecurityAnnotationInfoLoader.load(securityBeanMap);
			//放入securityCheckOperationUrlSet
			Set securityCheckOperationUrlSet = (Set)returnArr[0];
			// This set is only added to here, so URLs from earlier runs stay in it.
			redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("securityCheckOperationUrlSet"), securityCheckOperationUrlSet.toArray());
			//放入url2OperationNameMap
			Map url2OperationNameMap = (Map)returnArr[1];
			redisTemplate.opsForHash().putAll(RedisUtil.makeKeyWithOutVersionAndModuleInfo("url2OperationNameMap"), url2OperationNameMap);
			
			//放入operationNameSet
			Map operationName2UrlSetMap = (Map)returnArr[2];
			// operationNameSet is also only added to, while each urlSet:<name> is rebuilt below.
			Set operationNameSet = operationName2UrlSetMap.keySet();
			for (Object operationName : operationNameSet) {
				Object urlSetObj = operationName2UrlSetMap.get(operationName);
				Object[] urlArr = null;
				if(urlSetObj != null){
					urlArr = ((Set)urlSetObj).toArray();
				}
				redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"), operationName);
				//替换该操作的url集合，去掉以前部署时的url
				redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:" + operationName));
			    redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:" + operationName), urlArr);
			}
		}
	}
	
	//角色配置变更时调用
	@Override
	public void loadUser(String userId) {
		String selectStr = "select ru.role_id from " + frameworkTableNameSet.getRoleUserTableName() + " ru where ru.user_id=? order by role_id asc";
		List<String> roleIdForUserList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), userId);
		// Roles are queried in ascending id order, so the stored comma string is stable; getRoles
		// and checkRequestValidity split it on commas.
		redisTemplate.opsForHash().put(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"), userId, StringUtils.makeCommaStr(roleIdForUserList));
	}
	
	//登出时执行
	@Override
	public void removeUser(String userId) {
		redisTemplate.opsForHash().delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"), userId);
	}
	
	/**
	 * Same effect as loadUser; it is not part of the interface.
	 */
	public void modifyRoleConfigOfUser(String userId) {
		this.loadUser(userId);
	}
	
	//加载一个角色的配置
	@Override
	public void loadRole(String roleId) {
		// The union merges menu ids and optional-function item ids into one column and drops
		// duplicates; both placeholders take the same roleId.
		String selectStr = "select menu_id from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=? union select tree_item_id from " + frameworkTableNameSet.getRoleOptionalFunctionTableName() + " where role_id=?";
		List<String> itemIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), roleId, roleId);
		//操作集合
		Set<String> operationUrlSet = new HashSet<>();
		//菜单id集合，即角色具有哪个menu id（菜单项，含强制权限和可选功能）的权限
		Set<String> menuIdSet = new HashSet<>();
		for (String itemId : itemIdList) {
			menuIdSet.add(itemId);
			// getUrl reads urlSet:<operation> keys, so this only finds URLs after init has stored
			// them.
			String[] operationUrlArr = this.getUrl(itemId);
			for (String operationUrl : operationUrlArr) {
				operationUrlSet.add(operationUrl);
			}
		}
			
		//放入operationUrlSet:roleId
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId));
		for (String operationUrl : operationUrlSet) {
			redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId), operationUrl);
		}
		
		//放入menuIdSet:roleId
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId));
		for (String menuId : menuIdSet) {
			redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId), menuId);
		}
	}
	
	//移除一个角色的配置
	@Override
	public void removeRole(String roleId) {
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId));
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId));
	}
	
	//角色配置有变化时执行，这里通过调用loadRole方法来实现
	@Override
	public void modifySecurityConfigOfRole(String roleId) {
		this.loadRole(roleId);
	}
	
	/**
	 * 命令检查
	 * @param request
	 * @return
	 */
	@Override
	public boolean checkRequestValidity(HttpServletRequest request) {
		// Under the servlet API, getSession() with no argument creates a session when none exists.
		HttpSession session = request.getSession();
		if(session == null){
			return false;
		}
		// A missing attribute gives null here, which the two-argument overload turns into false.
		String userId = (String)session.getAttribute(this.keyOfUserId);
		return this.checkRequestValidity(userId, request);
	}
	
	//查询用户所有的角色
	@Override
	public List<String> getRoles(String userId) {
		Object roleListObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"), userId);
		// When the user has no entry, the list is null.
		if (roleListObj == null) {
			return null;
		}
		// For example "r1,r2" splits into [r1, r2]; an empty stored string gives a single empty
		// role id.
		String[] roleListArr = String.valueOf(roleListObj).split(",");
		List<String> roleList = new ArrayList<>();
		for (String role : roleListArr) {
			roleList.add(role);
		}
		return roleList;
	}
	
	
	//判断用户是否具有某菜单项权限
	@Override
	public boolean isUserHavePrivilege(String userId, String menuId) {
		// The user passes if any one of their roles has the menu id; the first match returns.
		List<String> roleIdArr = this.getRoles(userId);
		if (roleIdArr == null) {
			return false;
		}
		for (String roleId : roleIdArr) {
			if (this.isRoleHavePrivilege(roleId, menuId) == true) {
				return true;
			}
		}
		return false;
	}
	
	//判断角色是否具有某菜单项权限
	@Override
	public boolean isRoleHavePrivilege(String roleId, String menuId) {
		// Reads menuIdSet:<role> as written by loadRole; with no such key isMember reports false.
		if(redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId), menuId)){
			return true;
		}
		return false;
	}
	
	//通过给出的url检查是否有权限
	@Override
	public boolean checkUrlValidity(String userId, String commandStr) {
		if (userId == null){
			return false;
		}
		List<String> roleIdArr = this.getRoles(userId);
		if (roleIdArr == null){
			return false;
		}
		for (String roleId : roleIdArr) {
			// Compares the command string as given against the URLs loadRole stored for each role.
			if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId), commandStr)){
				return true;
			}
		}
		return false;
	}
	
	//始终返回false，即不通过
	public boolean checkUrlValidity(String userId, String commandStr, HttpServletRequest request) {
		return false;
	}
	
	//通过request获取命令，并检查userId是否有权限
	@Override
	public boolean checkRequestValidity(String userId, HttpServletRequest request){
		if (userId == null){
			return false;
		}
		// Reads the role string directly from user2RolesMap instead of calling getRoles, then
		// splits it on commas the same way.
		Object roleIdObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"), userId); 
		if (StringUtils.null2Str(roleIdObj) == null){
			return false;
		}
		String[] roleIdArr = StringUtils.null2Str(roleIdObj).split(",");
		// The command derived from the request must equal one of the URLs loadRole stored for some
		// role of the user.
		String commandStr = RequestUtils.getRequestCommand(request);
		for (String roleId : roleIdArr) {
			if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId), commandStr)){
				return true;
			}
		}
		return false;
	}
	
	//判断给出的url是否需要进行安全检查
	@Override
	public boolean isNeedSecurityCheck(String url) {
		// Membership in the set init filled from all @Security and @SecurityOperation URLs.
		return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("securityCheckOperationUrlSet"), url);
	}

	//设置Spring jdbc template，注意这是一个set方法
	@Override
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate){
		this.jdbcTemplate = jdbcTemplate;
	}
	
	/**
	 * 判断是否存在这样的操作名称
	 * @param operationName 操作名称
	 * @return
	 */
	@Override
	public boolean isExistOperation(String operationName){
		return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"), operationName);
	}
	
	/**
	 * 根据操作名称获取对应的url集合
	 * @param operationName 操作名称
	 * @return 返回操作名称对应的url集合
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Set getUrlSet(String operationName){
		// An absent key has size 0, so unknown operation names get a new empty set.
		if(redisTemplate.opsForSet().size(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:" + operationName)) == 0L){
			return new HashSet<>(0);
		}
		return redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:" + operationName));
	}
	/**
	 * 获取所有的操作名称
	 * @return 返回所有的操作名称
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public String[] getAllOperationName(){
		Set operationNameSet = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"));
		String[] operationNameArr = new String[operationNameSet.size()];
		int i = 0;
		for(Object object : operationNameSet){
			// String.valueOf turns each stored member into its text form.
			operationNameArr[i] = String.valueOf(object);
			i++;
		}
		return operationNameArr;
	}
	
	/**
	 * 通过url查找操作名称
	 * @param url
	 * @return
	 */
	@Override
	public String getOperationName(String url) {
		Object result = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("url2OperationNameMap"), url);
		// When the url has no entry, String.valueOf makes the text "null" rather than returning
		// null.
		return String.valueOf(result);
	}
	
	/**
	 * 获取操作名称到url集合的映射
	 * @return 返回操作名称到url集合的映射
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map<String, Set> getOperationName2UrlMap() {
		Map map = new HashMap<String, Set>();
		// One Redis call for the name set, then one more per operation name.
		Set keySet = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"));
		for(Object operationName : keySet){
			Set set = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:" + operationName));
			map.put(operationName, set);
		}
		return map;
	}
	
	/**
	 * 根据菜单项id获取对应的url数组
	 * @return
	 */
	private String[] getUrl(String menuId){
		// A 6-character id is looked up as a menu item whose comma-separated forcing_function
		// names are expanded into URLs through getUrlSet.
		if(menuId.length() == 6){
			String selectStr = "select forcing_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
			List<String> forcingFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
			String[] forcingFuncNameArr = new String[0];
			// No row, or a null column, leaves the name array empty, so the result is an empty
			// array.
			if(forcingFuncCommaStrList.size() != 0 && forcingFuncCommaStrList.get(0) != null){
				forcingFuncNameArr = forcingFuncCommaStrList.get(0).split(",");
			}
			
			List<String> urlList = new ArrayList<>();
			for(int i=0; i<forcingFuncNameArr.length; i++){
				Set urlSet = this.getUrlSet(forcingFuncNameArr[i]);
				urlList.addAll(urlSet);
			}
			return urlList.toArray(new String[urlList.size()]);
		}else{
			// A longer id is split in two: for "0102033" the sequence is 3 and the menu id
			// "010203", and entry index 3, the fourth optional_function name, is used. A
			// non-numeric tail throws NumberFormatException, and a sequence past the list's end
			// throws ArrayIndexOutOfBoundsException.
			int optionFuncSeq = Integer.parseInt(menuId.substring(6));
			menuId = menuId.substring(0, 6);
			String selectStr = "select optional_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
			List<String> optionFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
			// A missing row, a null column or a blank column gives an empty array instead of
			// indexing.
			if(optionFuncCommaStrList != null && optionFuncCommaStrList.size() != 0 && optionFuncCommaStrList.get(0) != null && optionFuncCommaStrList.get(0).trim().equals("") == false){
				String optionFuncCommaStr = optionFuncCommaStrList.get(0);
				Set urlSet = this.getUrlSet(optionFuncCommaStr.split(",")[optionFuncSeq]);
				return (String[])urlSet.toArray(new String[urlSet.size()]);
			}else{
				return new String[0];
			}
		}
	}
	
}
