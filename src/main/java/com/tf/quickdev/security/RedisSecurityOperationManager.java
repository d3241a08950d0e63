/*
 * Keeps role-based access data in Redis and answers permission checks from it. init seeds Redis
 * from the @Security-annotated beans (which URLs need a check, each URL's operation name, each
 * operation's URL set) and from the role tables in the database. loadUser, loadRole and removeRole
 * later refresh or drop single entries. A user maps to a comma string of role ids in the
 * user2RolesMap hash, and each role owns an operationUrlSet and a menuIdSet, so each check
 * resolves the user's roles and then tests set membership role by role. Roles are loaded after the
 * urlSet entries exist, because getUrl reads those sets to expand menu items into URLs.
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
public class RedisSecurityOperationManager implements SecurityOperationManager {

    /**
     * Holds every key this class reads or writes, so all instances sharing the Redis server see
     * the same permission data.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    // 存储放于session中的用户标识的key名称
    private String keyOfUserId = "user_id";

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the table names spliced into every SQL string here, so the queries follow whatever
     * tables it names.
     */
    @Resource
    private FrameworkTableNameSet frameworkTableNameSet;

    @Override
    @SuppressWarnings("unchecked")
    public void init() {
        // The loader returns an untyped array; the casts below read slot 0 as the URL set needing
        // checks, slot 1 as URL to operation name, and slot 2 as operation name to URL set.
        Map<String, Object> securityBeanMap = applicationContext.getBeansWithAnnotation(Security.class);
        Object[] returnArr = SecurityAnnotationInfoLoader.load(securityBeanMap);
        // Each structure is seeded only while its Redis key is empty, so a restart against a
        // populated Redis keeps the stored data rather than overwriting it.
        if (redisTemplate.opsForSet().size(RedisUtil.makeKeyWithOutModuleInfo("securityCheckOperationUrlSet")) == 0) {
            Set<String> securityCheckOperationUrlSet = (Set<String>) returnArr[0];
            redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutModuleInfo("securityCheckOperationUrlSet"), securityCheckOperationUrlSet.toArray());
        }

        if (redisTemplate.opsForHash().size(RedisUtil.makeKeyWithOutModuleInfo("url2OperationNameMap")) == 0) {
            Map<String, String> url2OperationNameMap = (Map<String, String>) returnArr[1];
            redisTemplate.opsForHash().putAll(RedisUtil.makeKeyWithOutModuleInfo("url2OperationNameMap"), url2OperationNameMap);
        }

        if (redisTemplate.opsForSet().size(RedisUtil.makeKeyWithOutModuleInfo("operationNameSet")) == 0) {
            Map<String, Set<String>> operationName2UrlSetMap = (Map<String, Set<String>>) returnArr[2];
            Set<String> operationNameSet = operationName2UrlSetMap.keySet();
            for (Object operationName : operationNameSet) {
                Object urlSetObj = operationName2UrlSetMap.get(operationName);
                Object[] urlArr = null;
                if (urlSetObj != null) {
                    urlArr = ((Set<String>) urlSetObj).toArray();
                }
                // Every operation name is recorded in operationNameSet, and its URLs go under its
                // own urlSet:<name> key that getUrlSet reads later.
                redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutModuleInfo("operationNameSet"), operationName);
                redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutModuleInfo("urlSet:" + operationName), urlArr);
            }
        }

        // User and role data load together only when the user hash is empty; roles come after the
        // operation sets above because loadRole expands menu items through those sets.
        if (redisTemplate.opsForHash().keys(RedisUtil.makeKeyWithOutModuleInfo("user2RolesMap")).size() == 0) {
            // 载入有效角色下的用户及角色的权限信息
            String selectStr = "select distinct ru.user_id from " + frameworkTableNameSet.getRoleTableName() + " r," + frameworkTableNameSet.getRoleUserTableName() + " ru where state='Y'  and ru.role_id=r.id";
            // Only users holding at least one role with state 'Y' are loaded here; distinct keeps
            // each user to one loadUser call.
            List<String> userIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
            for (String userId : userIdList) {
                loadUser(userId);
            }
            selectStr = "select  r.id from " + frameworkTableNameSet.getRoleTableName() + " r where state='Y'  ";
            List<String> roleIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
            for (String roleId : roleIdList) {
                loadRole(roleId);
            }

        }
    }

    @Override
    public void loadUser(String userId) {
        // The role list is not filtered by role state, and ascending order makes the stored comma
        // string stable for a given set of roles.
        String selectStr = "select ru.role_id from " + frameworkTableNameSet.getRoleUserTableName() + " ru where ru.user_id=? order by role_id asc";
        List<String> roleIdForUserList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), userId);
        // Overwrites the user's hash entry, so calling this again after role changes replaces the
        // old role list.
        redisTemplate.opsForHash().put(RedisUtil.makeKeyWithOutModuleInfo("user2RolesMap"), userId, StringUtils.makeCommaStr(roleIdForUserList));
    }

    @Override
    public void removeUser(String userId) {
        redisTemplate.opsForHash().delete(RedisUtil.makeKeyWithOutModuleInfo("user2RolesMap"), userId);
    }

    @Override
    public void loadRole(String roleId) {
        // 载入权限信息
        // 取出这个角色的权限项
        String selectStr = "select menu_id from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=? union select tree_item_id from "
                + frameworkTableNameSet.getRoleOptionalFunctionTableName() + " where role_id=?";
        // The same role id fills both placeholders; the union merges menu ids and
        // optional-function item ids and drops duplicates.
        List<String> itemIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), roleId, roleId);
        // 权限项对应的url集合
        Set<String> operationUrlSet = new HashSet<String>();
        // 权限项的id集合
        Set<String> menuIdSet = new HashSet<String>();
        for (String itemId : itemIdList) {
            menuIdSet.add(itemId);
            // 取出权限项对应的url
            String[] operationUrlArr = getUrl(itemId);
            for (String operationUrl : operationUrlArr) {
                // 将url加入到url集合中运算去重
                operationUrlSet.add(operationUrl);
            }
        }
        // 将权限信息同步到redis中
        redisTemplate.delete(RedisUtil.makeKeyWithOutModuleInfo("operationUrlSet:" + roleId));
        for (String operationUrl : operationUrlSet) {
            redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutModuleInfo("operationUrlSet:" + roleId), operationUrl);
        }
        redisTemplate.delete(RedisUtil.makeKeyWithOutModuleInfo("menuIdSet:" + roleId));
        for (String menuId : menuIdSet) {
            redisTemplate.opsForSet().add(RedisUtil.makeKeyWithOutModuleInfo("menuIdSet:" + roleId), menuId);
        }

    }

    @Override
    public void removeRole(String roleId) {
        // Leaves any user2RolesMap entries naming this role, but with both sets gone those checks
        // fail for this role.
        redisTemplate.delete(RedisUtil.makeKeyWithOutModuleInfo("operationUrlSet:" + roleId));
        redisTemplate.delete(RedisUtil.makeKeyWithOutModuleInfo("menuIdSet:" + roleId));
    }

    @Override
    public void modifySecurityConfigOfRole(String roleId) {
        // Reloading rebuilds both sets from the database, which covers any change to the role's
        // menus or functions.
        loadRole(roleId);
    }

    @Override
    public boolean checkRequestValidity(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session == null) {
            return false;
        }
        String userId = (String) session.getAttribute(keyOfUserId);
        return checkRequestValidity(userId, request);
    }

    @Override
    public List<String> getRoles(String userId) {
        // The value is the comma string written by loadUser, so a user stored as "100,200" gives
        // the list [100, 200].
        Object roleListObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutModuleInfo("user2RolesMap"), userId);
        // An unknown user has no hash entry and gets null.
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
        // Unknown users have no roles and are refused at once; otherwise the first role owning the
        // menu id grants access.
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
        // Tests the menu id against the set loadRole built, which holds plain menu ids and
        // optional-function item ids alike.
        if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutModuleInfo("menuIdSet:" + roleId), menuId)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkUrlValidity(String userId, String commandStr) {
        if (userId == null) {
            return false;
        }
        List<String> roleIdArr = getRoles(userId);
        if (roleIdArr == null) {
            return false;
        }
        for (String roleId : roleIdArr) {
            // Access is granted as soon as any one role's URL set contains the command string; a
            // user with no matching role gets false.
            if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutModuleInfo("operationUrlSet:" + roleId), commandStr)) {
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
        // Reads the raw hash value rather than calling getRoles, then splits the comma string the
        // same way.
        Object roleIdObj = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutModuleInfo("user2RolesMap"), userId);
        if (StringUtils.null2Str(roleIdObj) == null) {
            return false;
        }

        String[] roleIdArr = StringUtils.null2Str(roleIdObj).split(",");
        // The command string derived from the request is what gets compared against the URLs
        // stored in each role's operationUrlSet.
        String commandStr = RequestUtils.getRequestCommand(request);
        for (String roleId : roleIdArr) {
            if (redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutModuleInfo("operationUrlSet:" + roleId), commandStr)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isNeedSecurityCheck(String url) {
        // Membership in the set seeded by init from the annotated beans decides whether a URL is
        // checked at all.
        return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutModuleInfo("securityCheckOperationUrlSet"), url);
    }

    @Override
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        // Replaces the injected template, so every later query in this class runs through the one
        // given.
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public boolean isExistOperation(String operationName) {
        return redisTemplate.opsForSet().isMember(RedisUtil.makeKeyWithOutModuleInfo("operationNameSet"), operationName);
    }

    @Override
    public Set getUrlSet(String operationName) {
        // An absent or empty key yields a fresh empty set, so callers such as getUrl can iterate
        // without a null check.
        if (0 == redisTemplate.opsForSet().size(RedisUtil.makeKeyWithOutModuleInfo("urlSet:" + operationName))) {
            return new HashSet(0);
        }
        return redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutModuleInfo("urlSet:" + operationName));
    }

    @Override
    public String[] getAllOperationName() {
        // Redis sets have no order, so the array order is not defined and may differ between
        // calls.
        Set operationNameSet = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutModuleInfo("operationNameSet"));
        String[] operationNameArr = new String[operationNameSet.size()];
        int i = 0;
        for (Object object : operationNameSet) {
            operationNameArr[i] = String.valueOf(object);
            i++;
        }
        return operationNameArr;
    }

    @Override
    public String getOperationName(String url) {
        Object result = redisTemplate.opsForHash().get(RedisUtil.makeKeyWithOutModuleInfo("url2OperationNameMap"), url);
        // String.valueOf turns a missing hash entry into the four-letter string "null" rather than
        // returning null.
        return String.valueOf(result);
    }

    @Override
    public Map<String, Set> getOperationName2UrlMap() {
        Map map = new HashMap();
        Set keySet = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutModuleInfo("operationNameSet"));
        for (Object operationName : keySet) {
            // Each operation name keys its own URL set, read from urlSet:<name>, the key init
            // writes per operation.
            Set set = redisTemplate.opsForSet().members(RedisUtil.makeKeyWithOutModuleInfo("urlSet:" + operationName));
            map.put(operationName, set);
        }
        return map;
    }

    /**
     * 输入菜单项或功能项id，取出该项所关联的url
     * 
     * @param menuId
     * @return
     */
    private String[] getUrl(String menuId) {
        // 6位的是菜单项，更长的是可选功能项（前6位为菜单项id，其后为功能项序号）
        if (menuId.length() == 6) {// 若为菜单项id
            // The forcing_function column holds a comma list of operation names whose URLs every
            // holder of the menu item always gets.
            String selectStr = "select forcing_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
            List<String> forcingFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
            String[] forcingFuncNameArr = new String[0];
            if (forcingFuncCommaStrList.size() != 0) {
                if (forcingFuncCommaStrList.get(0) != null) {
                    forcingFuncNameArr = forcingFuncCommaStrList.get(0).split(",");
                }
            }
            List<String> urlList = new ArrayList<String>();
            for (int i = 0; i < forcingFuncNameArr.length; i++) {
                // Each operation name expands into its stored URLs; a name without a urlSet key
                // contributes nothing.
                Set urlSet = getUrlSet(forcingFuncNameArr[i]);
                urlList.addAll(urlSet);
            }
            return urlList.toArray(new String[urlList.size()]);
        }// 若为功能项的子项id
        else {
            // For an id such as "1001022", the suffix "2" is the zero-based index into the comma
            // list and "100102" is the menu id.
            int optionFuncSeq = Integer.parseInt(menuId.substring(6));// 找到子项的序号
            menuId = menuId.substring(0, 6);
            // 取出该菜单项的功能项列表
            String selectStr = "select optional_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
            List<String> optionFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
            if (optionFuncCommaStrList == null || optionFuncCommaStrList.size() == 0 || optionFuncCommaStrList.get(0) == null || optionFuncCommaStrList.get(0).trim().equals("")) {
                return new String[0];
            }
            String optionFuncCommaStr = optionFuncCommaStrList.get(0);
            // With optional_function "view,edit,export" and index 2, the item resolves to the URLs
            // of "export".
            Set urlSet = getUrlSet(optionFuncCommaStr.split(",")[optionFuncSeq]);

            return (String[]) urlSet.toArray(new String[urlSet.size()]);
        }
    }

}
