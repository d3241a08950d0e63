/*
 * Keeps permission data in memory and answers access questions from it. init first collects
 * security-annotated beans through SecurityAnnotationInfoLoader to get the URLs that need checking
 * and the mappings between operation names and URLs. It then loads roles for each user holding an
 * active role, and menu ids and operation URLs for each active role, from the database. A role's
 * URLs come from its menu items' function names, resolved through the operation map. Checks look
 * up the user's roles and pass when any role holds the requested command or menu id.
 */
package com.tf.quickdev.security;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;
import com.tf.quickdev.mvc.RequestUtils;
import com.tf.quickdev.security.anno.Security;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 管理用户安全权限配置信息.
 *
 */
@Component
public class OaSecurityOperationManager implements SecurityOperationManager {

    /**
     * Maps a user id to role ids; loadUser fills it and replaces the whole list on reload.
     */
    private Map<String, List<String>> user2RolesMap;

    //角色功能点（操作权限）
    private Map<String, Set> role2OperationUrlMap;

    //角色菜单权限（菜单权限）
    private Map<String, Set> role2MenuIdMap;

    private Map<String, String> url2OperationNameMap = new HashMap<String, String>();

    private Map<String, Set> operationName2UrlSetMap = new HashMap<String, Set>();

    //需要进行权限检验的操作
    private Set<String> securityCheckOperationUrlSet;

    /**
     * Session attribute name that holds the logged-in user's id.
     */
    private String keyOfUserId = "user_id";

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;

    public void init() {
        Map<String, Object> securityBeanMap = applicationContext.getBeansWithAnnotation(Security.class);

        // The loader returns an Object array: index 0 holds the URLs needing checks, 1 maps URL to
        // operation name, and 2 maps operation name to URL set; the casts below depend on that
        // order.
        Object[] returnArr = SecurityAnnotationInfoLoader.load(securityBeanMap);
        securityCheckOperationUrlSet = (Set<String>)returnArr[0];
        url2OperationNameMap = (Map<String, String>)returnArr[1];
        operationName2UrlSetMap = (Map<String, Set>)returnArr[2];
        //以上解析操作权限

        user2RolesMap = new ConcurrentHashMap<String, List<String>>();
        // These maps are ConcurrentHashMap, which rejects null keys and values, so lookups and
        // puts need non-null ids.
        role2OperationUrlMap = new ConcurrentHashMap<String, Set>();
        role2MenuIdMap = new ConcurrentHashMap<String, Set>();

        // Only users with at least one role whose state is 'Y' are preloaded; other users get no
        // entry until loadUser is called for them.
        String selectStr = "select distinct ru.user_id from " + frameworkTableNameSet.getRoleTableName() + " r,"+frameworkTableNameSet.getRoleUserTableName() + " ru where state='Y'  and ru.role_id=r.id";
        List<String> userIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
        for (String userId : userIdList) {
            loadUser(userId);
        }

        // Role loading must follow the annotation load above, because loadRole resolves function
        // names through operationName2UrlSetMap.
        selectStr = "select  r.id from " + frameworkTableNameSet.getRoleTableName() + " r where state='Y'  ";
        List<String> roleIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper());
        for (String roleId : roleIdList) {
            loadRole(roleId);
        }
    }

    /**
     * 加载用户的角色（含项目中未离职岗位对应的角色）
     *
     * @param userId
     */
    public void loadUser(String userId) {
        // Direct role assignments come first, ordered by role id; project post roles are appended
        // after them below.
        String selectStr = "select ru.role_id from " + frameworkTableNameSet.getRoleUserTableName() + " ru where ru.user_id=? order by role_id asc";
        List<String> roleIdForUserList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), userId);

        //过滤掉离职人员，若该人员同一个时间段位两个项目，只要有一个项目未离职就不能从权限表中剔除
        String nowDay = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
        // Today's date as yyyyMMdd is compared with JOIN_DATE, so only memberships that have
        // already started and have VALID_FLAG '1' are read.
        StringBuffer sql = new StringBuffer("select distinct post_id,");
        sql.append("to_char(pm.QUIT_DATE,'yyyymmdd') as qd from T_PROJECT_MEMBER_DETAIL pm where pm.EMPLOYEE_ID =?  ");
        sql.append(" and pm.VALID_FLAG =? ");
        sql.append("and to_char(pm.JOIN_DATE,'yyyymmdd')<=? ");

        List projectRoleList =   jdbcTemplate.queryForList(sql.toString(),new Object[]{userId,"1",nowDay});

        for(int i=0;i<projectRoleList.size();i++){
            Map map =(Map)projectRoleList.get(i);
            String value = (String)map.get("post_id");
            String quitDate = (String) map.get("qd");
            //未离职：离职日期为空或不早于今天
            if(StringUtils.isEmpty(quitDate) ||Integer.valueOf(quitDate) >= Integer.valueOf(nowDay)){
                if(!roleIdForUserList.contains(value)){//校验是否已存在此角色
                    // A post_id may hold several role ids separated by commas; "R1,R2" adds R1 and
                    // R2, each only if not already present.
                    if(value.indexOf(",") != -1){
                        String[] values = value.split(",");
                        for(String val : values){
                            if(!roleIdForUserList.contains(val)){//校验是否已存在此角色
                                roleIdForUserList.add(val);
                            }
                        }
                    }else {
                        roleIdForUserList.add(value);
                    }
                }
            }
        }
        // put replaces any earlier list, which is how modifyRoleConfigOfUser refreshes a user.
        user2RolesMap.put(userId, roleIdForUserList);
    }

    public void removeUser(String userId) {
        user2RolesMap.remove(userId);
    }

    public void modifyRoleConfigOfUser(String userId) {
        loadUser(userId);
    }

    public void loadRole(String roleId) {
        // Menu ids and optional function tree item ids are unioned. One role's item list can
        // therefore mix six-character menu ids with longer ids that select an optional function.
        String selectStr = "select menu_id from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=? union select tree_item_id from "+ frameworkTableNameSet.getRoleOptionalFunctionTableName() + " where role_id=?";
        List<String> itemIdList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), roleId, roleId);
        Set<String> urlSet = new HashSet<String>();
        Set<String> menuIdSet = new HashSet<String>();
        for (String itemId : itemIdList) {
            // Every item id, including optional-function ids, goes into the menu id set that
            // isRoleHavePrivilege consults.
            menuIdSet.add(itemId);
            String urlArr[] = getUrl(itemId);
            for (String s : urlArr) {
                urlSet.add(s);
            }
        }
        // Both maps are replaced for the role together, so modifySecurityConfigOfRole performs a
        // full reload.
        role2OperationUrlMap.put(roleId, urlSet);
        role2MenuIdMap.put(roleId, menuIdSet);
    }

    public void removeRole(String roleId) {
        role2OperationUrlMap.remove(roleId);
        role2MenuIdMap.remove(roleId);
    }

    public void modifySecurityConfigOfRole(String roleId) {
        loadRole(roleId);
    }

    public boolean checkRequestValidity(HttpServletRequest request) {

        HttpSession session = request.getSession();
        if (session == null) {
            return false;
        }
        // Delegates with the user id from the session; a missing attribute gives null, which the
        // overload refuses.
        String userId = (String) session.getAttribute(keyOfUserId);

        return checkRequestValidity(userId, request);
    }

    public List<String> getRoles(String userId) {
        return user2RolesMap.get(userId);
    }

    public boolean isUserHavePrivilege(String userId, String menuId) {
        // The user has the menu if any one of their roles has it; a user with no entry is refused.
        List<String> roleIdArr = user2RolesMap.get(userId);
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

    /**
     * 判断某角色是否具有某菜单权限 <br>
     * 
     * @param roleId
     * @param menuId 菜单ID
     */
    public boolean isRoleHavePrivilege(String roleId, String menuId) {

        Set menuIdSet = role2MenuIdMap.get(roleId);
        if (menuIdSet != null && menuIdSet.contains(menuId)) {
            return true;
        }
        return false;
    }

    public boolean checkUrlValidity(String userId, String commandStr) {
        if (userId == null) {
            return false;
        }
        // Same role scan as checkRequestValidity, but against a command string the caller has
        // already extracted.
        List<String> roleIdArr = user2RolesMap.get(userId);

        if (roleIdArr == null) {
            return false;
        }
        for (String roleId : roleIdArr) {
            Set functionPointSet = role2OperationUrlMap.get(roleId);
            if (functionPointSet != null && functionPointSet.contains(commandStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 验证该请求的合法性
     *
     * @param userId
     * @param request
     */
    public boolean checkRequestValidity(String userId, HttpServletRequest request) {
        if (userId == null) {
            return false;
        }
        List<String> roleIdList = user2RolesMap.get(userId);
        if (roleIdList == null || roleIdList.size() == 0) {
            return false;
        }

        // The command string from RequestUtils must equal an entry of a role's URL set exactly,
        // since the set's contains is used.
        String commandStr = RequestUtils.getRequestCommand(request);
        for (String roleId : roleIdList) {
            Set functionPointSet = role2OperationUrlMap.get(roleId);
            if (functionPointSet != null && functionPointSet.contains(commandStr)) {

                return true;
            }
        }
        return false;
    }

    /**
     * Resolves a menu item id to the URLs it grants. A six-character id names a menu whose
     * forcing_function column holds comma-separated operation names, and the URL sets of all of
     * them are merged. A longer id is the menu id followed by an index into that menu's
     * optional_function list: "01020302" reads menu "010203" and takes entry 2, the third name.
     * Names unknown to the operation map contribute no URLs.
     */
    private String[] getUrl(String menuId) {

        // 一个三级菜单对应多个 url
        if (menuId.length() == 6) {
            String selectStr = "select forcing_function from "  + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
            List<String> forcingFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);
            String[] forcingFuncNameArr = new String[0];
            // Only the first row is used; no row or a null column leaves the empty array, and the
            // menu grants no URLs.
            if (!(forcingFuncCommaStrList.size() == 0  || forcingFuncCommaStrList.get(0) == null) ) {
                forcingFuncNameArr = forcingFuncCommaStrList.get(0).split(",");
            }

            List<String> urlList = new ArrayList<String>();
            for (int i = 0; i < forcingFuncNameArr.length; i++){
                Set urlSet = getUrlSet(forcingFuncNameArr[i]);
                urlList.addAll(urlSet);
            }

            return urlList.toArray(new String[urlList.size()]);

        } else {
            //对应的可选功能的序号
            int optionFuncSeq = Integer.parseInt(menuId.substring(6));
            menuId = menuId.substring(0, 6);
            String selectStr = "select optional_function from " + frameworkTableNameSet.getMenuItem() + " where menu_id=?";
            List<String> optionFuncCommaStrList = jdbcTemplate.query(selectStr, new ListOfOneStringFieldRowMapper(), menuId);

            // A missing, null or blank optional_function yields no URLs; otherwise the index must
            // lie within the split list.
            if (optionFuncCommaStrList.size() == 0 || null == optionFuncCommaStrList.get(0) || optionFuncCommaStrList.get(0).trim().equals("")) {
                return new String[0];
            } else {
                String optionFuncCommaStr = optionFuncCommaStrList.get(0);
                Set urlSet = getUrlSet(optionFuncCommaStr.split(",")[optionFuncSeq]);

                return (String[]) urlSet.toArray(new String[urlSet.size()]);
            }
        }
    }

    public boolean isNeedSecurityCheck(String url) {
        // securityCheckOperationUrlSet is assigned only in init, so init must run before this is
        // called.
        return securityCheckOperationUrlSet.contains(url);
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public Set getSecurityCheckUrlSet() {
        return securityCheckOperationUrlSet;
    }

    /**
     * 判断操作是否存在
     *
     * @param operationName
     */
    public boolean isExistOperation(String operationName) {
        return operationName2UrlSetMap.get(operationName) != null;
    }

    /**
     * For known names the stored set itself is returned, so changes a caller makes reach the
     * shared map; unknown names get a new empty set.
     */
    public Set getUrlSet(String operationName) {
        Set urlSet = operationName2UrlSetMap.get(operationName);

        if (urlSet == null) {
            return new HashSet(0);
        } else {
            return urlSet;
        }
    }

    public String[] getAllOperationName() {
        return operationName2UrlSetMap.keySet().toArray(new String[operationName2UrlSetMap.keySet().size()]);
    }

    public String getOperationName(String url) {
        return url2OperationNameMap.get(url);
    }

    /**
     * Exposes the live map built in init rather than a copy.
     */
    public Map<String, Set> getOperationName2UrlMap() {
        return operationName2UrlSetMap;
    }

}
