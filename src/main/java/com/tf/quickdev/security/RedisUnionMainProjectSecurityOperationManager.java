/*
 * Keeps a permission cache in Redis and answers access checks from it. init stores the URLs found
 * on @Security beans: the set that needs checks, each URL's operation name, and each operation's
 * URL set. Then, if no user entries exist, it loads every user holding an active role and every
 * active role from the database. loadUser stores a user's role ids as one comma string. loadRole
 * resolves a role's menu and optional-function items to operation URLs through getUrl, which reads
 * the URL sets stored by init. The check methods look up a user's roles and test membership in
 * each role's URL or menu set.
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

@Component
public class RedisUnionMainProjectSecurityOperationManager implements SecurityOperationManager {

	@Autowired
	private RedisTemplate<String, Object> redisTemplate;

	/**
	 * Session attribute name that checkRequestValidity(request) reads the logged-in user id from.
	 */
	private String keyOfUserId="user_id";

	@Resource
	private ApplicationContext applicationContext;

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private FrameworkTableNameSet frameworkTableNameSet;

	
	@Override
	public void init() {
		// The annotation data is written only when RedisUtil.canJobRun allows it for the init-lock
		// key; the user and role loading below runs either way.
		if(RedisUtil.canJobRun(redisTemplate, RedisUtil.makeKey("init-lock"))){
			Map<String, Object> securityBeanMap = applicationContext.getBeansWithAnnotation(Security.class);
			
			Object[] returnArr = SecurityAnnotationInfoLoader.load(securityBeanMap);
			{
				Set securityCheckOperationUrlSet =(Set) returnArr[0];
				// Index 0 of the loader result is the set of URLs that need a security check,
				// which isNeedSecurityCheck reads.
				redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("securityCheckOperationUrlSet"), securityCheckOperationUrlSet.toArray());
			}
			
			{
				Map url2OperationNameMap =(Map) returnArr[1];
				// Index 1 maps each URL to its operation name, which getOperationName reads.
				redisTemplate.opsForHash().putAll(RedisUtil.makeKeyWithOutVersionAndModuleInfo("url2OperationNameMap"), url2OperationNameMap);
			}
			
			{
				// Index 2 maps each operation name to its URL set. Each name goes into
				// operationNameSet and its URLs into its own urlSet key, which getUrl later reads
				// when resolving roles.
				Map operationName2UrlSetMap=(Map) returnArr[2];
				Set operationNameSet=operationName2UrlSetMap.keySet();
				for (Object operationName : operationNameSet) {
					Object urlSetObj=operationName2UrlSetMap.get(operationName);
					Object[] urlArr=null;
					if(urlSetObj!=null){
						urlArr=((Set)urlSetObj).toArray();
					}					
					redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"),operationName);
					// urlArr stays null when the operation has no URL set. The set is replaced, so URLs
					// an earlier run gave the operation go.
					redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:"+operationName));
					redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:"+operationName) , urlArr);
				}
			}
		}
		
		{
			// User and role data load only when the user2RolesMap hash is empty, so existing cache
			// entries are kept. Users load before roles.
			if (redisTemplate.opsForHash().keys(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap")).size() == 0) {
				{
					// Picks each user holding at least one role whose state is 'Y'; distinct keeps
					// a user with several such roles to one loadUser call.
					String selectStr = "select distinct ru.user_id from " + frameworkTableNameSet.getRoleTableName() + " r,"
							+ frameworkTableNameSet.getRoleUserTableName() + " ru where state='Y'  and ru.role_id=r.id";
					List<String> userIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
					for (String userId : userIdList) {
						loadUser(userId);
					}
				}
				{
					// Every role with state 'Y' gets its URL and menu sets rebuilt.
					String selectStr = "select  r.id from " + frameworkTableNameSet.getRoleTableName()
							+ " r where state='Y'  ";
					List<String> roleIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
					for (String roleId : roleIdList) {
						loadRole(roleId);
					}
				}	
			}
		}
	}

	
	@Override
	public void loadUser(String userId) {
		// Reads all of the user's role ids in ascending order, whatever each role's state, and
		// overwrites the user's hash field with them as one comma string.
		String selectStr = "select ru.role_id from " + frameworkTableNameSet.getRoleUserTableName()
				+ " ru where ru.user_id=? order by role_id asc";
		List<String> roleIdForUserList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), userId);

		redisTemplate.opsForHash().put(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"), userId,
				StringUtils.makeCommaStr(roleIdForUserList));
	}

	@Override
	public void removeUser(String userId) {
		redisTemplate.opsForHash().delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"),  userId);
	}

	/**
	 * Rereading the user's roles replaces the stored string, so this is the same as loadUser.
	 */
	public void modifyRoleConfigOfUser(String userId) {
		loadUser(userId);
	}

	@Override
	public void loadRole(String roleId) {
		// The union merges the role's menu ids with its optional-function item ids and drops
		// duplicates; both kinds are then handled as items.
		String selectStr = "select menu_id from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=?"
				+ " union select tree_item_id from " + frameworkTableNameSet.getRoleOptionalFunctionTableName()
				+ " where role_id=?";
		List<String> itemIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), roleId, roleId);
		Set<String> operationUrlSet = new HashSet<String>();
		Set<String> menuIdSet = new HashSet<String>();
		// Each item counts as a menu id for isRoleHavePrivilege and adds the URLs getUrl gives it
		// to the role's URL set.
		for (String itemId : itemIdList) {
			menuIdSet.add(itemId);
			String[] operationUrlArr = getUrl(itemId);
			for (String operationUrl : operationUrlArr) {
				operationUrlSet.add(operationUrl);
			}
		}
		
		{
			// Deleting before adding makes the stored set match the current rows. A role with no
			// URLs ends with no key, and isMember on a missing key gives false.
			redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId));
			for (String operationUrl : operationUrlSet) {
				redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId), operationUrl);
			}
		}
		
		{
			redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId));
			for (String menuId : menuIdSet) {
				redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId), menuId);
			}
		}
	}

	@Override
	public void removeRole(String roleId) {
		// Removes both per-role sets. The role id can still appear in users' comma strings until
		// those users are reloaded.
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId));
		redisTemplate.delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId));
	}

	@Override
	public void modifySecurityConfigOfRole(String roleId) {
		loadRole(roleId);
	}

	@Override
	public boolean checkRequestValidity(HttpServletRequest request) {
		HttpSession session = request.getSession();
		if(session==null){
			return false;
		}
		// A session without the attribute gives a null id, which the two-argument overload
		// rejects.
		String userId = (String) session.getAttribute(keyOfUserId);
		return checkRequestValidity(userId, request);
	}

	@Override
	public List<String> getRoles(String userId) {
		Object roleListObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"),  userId);
		// Splits the comma string written by loadUser. For example, "1,3" gives [1, 3]. A user
		// with no entry gets null.
		if (roleListObj == null) {
			return null;
		}
		String[] roleListArr = String.valueOf(roleListObj).split(",");
		List<String> roleList = new ArrayList<>();
		for (String role : roleListArr) {
			roleList.add(role);
		}
		return roleList;
	}

	@Override
	public boolean isUserHavePrivilege(String userId, String menuId) {
		// Grants access when any of the user's roles has the id in its menuIdSet; a user with no
		// cached roles gets false.
		List<String> roleIdArr = getRoles(userId);
		if (roleIdArr == null) {
			return false;
		}
		for (String roleId : roleIdArr) {
			if (isRoleHavePrivilege(roleId, menuId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isRoleHavePrivilege(String roleId, String menuId) {
		if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("menuIdSet:" + roleId), menuId)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean checkUrlValidity(String userId, String commandStr) {
		if (userId == null) {
			return false;
		}
		// Same walk over roles as isUserHavePrivilege, but against each role's operationUrlSet;
		// commandStr must equal a stored URL exactly.
		List<String> roleIdArr = getRoles(userId);
		if (roleIdArr == null) {
			return false;
		}
		for (String roleId : roleIdArr) {
			if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId),
					commandStr)) {
				return true;
			}
		}
		return false;
	}

	public boolean checkUrlValidity(String userId, String commandStr, HttpServletRequest request) {
		return false;
	}

	@Override
	public boolean checkRequestValidity(String userId, HttpServletRequest request) {
		if (userId == null) {
			return false;
		}
		// Reads the comma string straight from the hash rather than through getRoles. It then
		// matches the command that RequestUtils derives from the request.
		Object roleIdObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("user2RolesMap"),  userId);
		if (StringUtils.null2Str(roleIdObj) == null) {
			return false;
		}
		String[] roleIdArr = StringUtils.null2Str(roleIdObj).split(",");

		String commandStr = RequestUtils.getRequestCommand(request);
		for (String roleId : roleIdArr) {
			if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationUrlSet:" + roleId), commandStr)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isNeedSecurityCheck(String url) {
		return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("securityCheckOperationUrlSet"),url);
	}

	@Override
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		// Replaces the injected JdbcTemplate for all later queries.
		this.jdbcTemplate = jdbcTemplate;
	}

	@Override
	public boolean isExistOperation(String operationName) {
		return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"),operationName);
	}

	@Override
	public Set getUrlSet(String operationName) {
		return redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:"+operationName));
	}

	@Override
	public String[] getAllOperationName() {
		// Copies the members into an array of their string forms, in whatever order the returned
		// set iterates.
		Set operationNameSet=redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"));
		String[] operationNameArr=new String[operationNameSet.size()];
		int i=0;
		for (Object object : operationNameSet) {
			operationNameArr[i]=String.valueOf(object);
			i++;
		}
		return operationNameArr;
	}

	@Override
	public String getOperationName(String url) {
		Object result=redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("url2OperationNameMap"),  url);
		// String.valueOf turns a missing entry into the text "null", not a null reference.
		return String.valueOf(result);
	}

	@Override
	public Map<String, Set> getOperationName2UrlMap() {
		// Reads operationNameSet, then each name's urlSet key, so there is one Redis call per
		// operation name.
		Map map=new HashMap();
		Set keySet= redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("operationNameSet"));
		for (Object operationName : keySet) {
			Set set=redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutVersionAndModuleInfo("urlSet:"+operationName));
			map.put(operationName, set);
		}
		return map;
	}

	
	// A six-character id is a menu item; a longer id is a menu id followed by the index of one of its optional functions.
	private String[] getUrl(String menuId) {
		// Example: "123456" reads the forcing_function list of menu 123456 and gathers the URL set
		// of each named operation; only the first matching row is used.
		if (menuId.length() == 6) {
			String selectStr = "select forcing_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
			List<String> forcingFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
			String forcingFuncNameArr[] = new String[0];
			if (forcingFuncCommaStrList.size() != 0&&forcingFuncCommaStrList.get(0)!=null) {
				forcingFuncNameArr = forcingFuncCommaStrList.get(0).split(",");
			}

			List<String> urlList = new ArrayList<String>();
			for (int i = 0; i < forcingFuncNameArr.length; i++) {
				Set urlSet = getUrlSet(forcingFuncNameArr[i]);
				urlList.addAll(urlSet);
			}
			return urlList.toArray(new String[urlList.size()]);
		} else {
			// Example: "12345602" gives index 2 and menu "123456", so the third name in
			// optional_function is used. A non-numeric suffix throws NumberFormatException, an
			// index past the list throws ArrayIndexOutOfBoundsException, and an id shorter than
			// six characters throws on substring.
			int optionFuncSeq = Integer.parseInt(menuId.substring(6));
			menuId = menuId.substring(0, 6);

			String selectStr = "select optional_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";

			List<String> optionFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
			// A null or blank optional_function list gives the item no URLs.
			if(optionFuncCommaStrList==null||optionFuncCommaStrList.size() == 0||optionFuncCommaStrList.get(0)==null||optionFuncCommaStrList.get(0).trim().equals("")){
				return new String[0];
			}
			String optionFuncCommaStr = optionFuncCommaStrList.get(0);
			// The chosen operation's URLs come from the urlSet keys written by init, so that
			// annotation data must already be in Redis.
			Set urlSet = getUrlSet(optionFuncCommaStr.split(",")[optionFuncSeq]);
			return (String[]) urlSet.toArray(new String[urlSet.size()]);
		}
	}

}
