/*
 * Reads and writes the menu and role-permission tables through Spring's JdbcTemplate, taking every
 * table name from FrameworkTableNameSet. Menu reads cover only rows with state 'Y': one returns a
 * flat list of rows with their function columns, the other a tree that getAllMenuAndFunctionItem
 * builds from the '-1' roots down through getSubMenuItem. A role's permissions live in two tables,
 * menu ids and optional-function tree item ids. saveRoleSecurityConfig rewrites both wholesale,
 * and the two getRoleHave methods read them back. The save step treats an id longer than six
 * characters as a function item whose first six characters are its menu id. This fits the tree's
 * function ids, built as menu id plus index, when menu ids have six characters.
 */
package com.tf.quickdev.security.ui.securitymanage.menu;

import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class MenuDao {
    private static final Log log = LogFactory.getLog(MenuDao.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Supplies the table names that are concatenated into every SQL string here.
     */
    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;

    /**
     * Returns one column map per active menu row, with keys menu_id, menu_title, forcing_function
     * and optional_function. The function columns hold comma-separated operation names, which
     * HiddenTroubleController splits.
     */
    public List getMenuInfoList() {
        String selectStr = "select menu_id,menu_title,forcing_function,optional_function from " + frameworkTableNameSet.getMenuItem() + " where state='Y'";
        return jdbcTemplate.queryForList(selectStr);
    }

    /**
     * get the menu tree: root menu items with their sub items and optional function items
     *
     * @return List of root MenuItem objects
     */

    @SuppressWarnings("unchecked")
    public List getAllMenuAndFunctionItem() {

        // Roots are active rows whose parent_menu_id is the literal '-1'. They come back in
        // whatever order the database returns, unlike sub items, which are ordered by
        // display_order.
        String selectStr = "select menu_id,menu_title from " + frameworkTableNameSet.getMenuItem() + " where parent_menu_id='-1' and state='Y'";

        List rootMenuList = jdbcTemplate.queryForList(selectStr);
        List returnList = new ArrayList();
        for (int i = 0; i < rootMenuList.size(); i++) {
            Map rootMenuItemMap = (Map) rootMenuList.get(i);
            MenuItem rootMenuItem = new MenuItem();
            rootMenuItem.setId((String) rootMenuItemMap.get("menu_id"));
            rootMenuItem.setText((String) rootMenuItemMap.get("menu_title"));
            List subMenuItemList = getSubMenuItem(String.valueOf(rootMenuItem.getId()));
            rootMenuItem.setItem(subMenuItemList);
            returnList.add(rootMenuItem);

        }
        return returnList;
    }


    /**
     * Builds the active children of one menu, ordered by display_order. A child with a non-blank
     * optional_function gets one leaf per comma-separated name, with id equal to the child's id
     * plus the index. For example, child 010203 with "add,del" gets leaves 0102030 and 0102031,
     * and its own sub menus are not loaded. Any other child is expanded by recursing on its id,
     * which stops at a level with no active children.
     */
    @SuppressWarnings("unchecked")
    private List getSubMenuItem(String parentMenuId) {
        String selectStr = "select menu_id,menu_title,optional_function from " + frameworkTableNameSet.getMenuItem() + " where   state='Y' and " +
                "parent_menu_id=? order by display_order";
        log.info(parentMenuId + " : " + selectStr);
        List subMenuMapList = jdbcTemplate.queryForList(selectStr, new Object[]{parentMenuId});
        List subMenuItemList = new ArrayList();
        for (int i = 0; i < subMenuMapList.size(); i++) {
            Map currSubItemMap = (Map) subMenuMapList.get(i);
            MenuItem currSubItem = new MenuItem();
            currSubItem.setId((String) currSubItemMap.get("menu_id"));
            currSubItem.setText((String) currSubItemMap.get("menu_title"));
            String optionalFunctionStr = (String) currSubItemMap.get("optional_function");
            if (null != optionalFunctionStr && ! optionalFunctionStr.trim ().equals ( "" )) {
                String[] optionalFunctionItemArr = optionalFunctionStr.split(",");

                List optionalMenuItemList = new ArrayList();
                for (int j = 0; j < optionalFunctionItemArr.length; j++) {
                    MenuItem optionalFuncSubItem = new MenuItem();
                    optionalFuncSubItem.setText(optionalFunctionItemArr[j]);
                    optionalFuncSubItem.setId(currSubItem.getId() + j + "");

                    // Each function leaf gets an explicit empty item list to mark that it has no
                    // children.
                    optionalFuncSubItem.setItem(new ArrayList(0));
                    optionalMenuItemList.add(optionalFuncSubItem);
                }
                currSubItem.setItem(optionalMenuItemList);

            } else {
                currSubItem.setItem(getSubMenuItem(String.valueOf(currSubItem.getId())));
            }

            subMenuItemList.add(currSubItem);
        }
        return subMenuItemList;
    }

    /**
     * according to  role get role optional function item(menu item) list which have
     *
     * @param roleId which wan't get has function item id
     * @return the list which role have function item(menu item) id
     */
    @SuppressWarnings("unchecked")
    public List getRoleHaveOptionalFunctionList(String roleId) {
        String selectStr = "select tree_item_id from " + frameworkTableNameSet.getRoleOptionalFunctionTableName() + " where role_id=?";
        log.info(selectStr);
        return jdbcTemplate.query(selectStr, new Object[]{roleId}, new ListOfOneStringFieldRowMapper());
    }

    /**
     * according to  role get role have menu item list  which role have
     *
     * @param roleId which wan't get has menu item id
     * @return the list which role have  menu item id
     */
    @SuppressWarnings("unchecked")
    public List getRoleHaveMenuItemList(String roleId) {
        String selectStr = "select menu_id from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=?";
        log.info(selectStr);
        return jdbcTemplate.query(selectStr, new Object[]{roleId}, new ListOfOneStringFieldRowMapper());
    }

    /**
     * save role to access function item(menu) config
     *
     * @param roleId     role id
     * @param haveItemIdArr  role have menu ,have optional function id list,
     * @return always true
     */
    public boolean saveRoleSecurityConfig(String roleId, String[] haveItemIdArr) {

        // Saving replaces the role's configuration. Both tables are cleared for the role before
        // the submitted ids are inserted, so any id left out of the array is revoked.
        String deleteOptionalFunctionStr = "delete from " + frameworkTableNameSet.getRoleOptionalFunctionTableName() + " where role_id=?";
        String deleteMenuStr = "delete from " + frameworkTableNameSet.getRoleMenuTableName() + " where role_id=?";
        jdbcTemplate.update(deleteOptionalFunctionStr, new Object[]{roleId});
        jdbcTemplate.update(deleteMenuStr, new Object[]{roleId});
        Set<String> optionalFunctionSet = new HashSet<String>();
        Set<String> menuSet = new HashSet<String>();
        for (int i = 0; i < haveItemIdArr.length; i++) {
            // An id longer than six characters is a function item, and its first six characters
            // are kept as the owning menu id. For 0102031, the row goes to the optional function
            // table and 010203 is remembered.
            if (haveItemIdArr[i].length() > 6) {
                String insertOptionalFunctionStr = "insert into " + frameworkTableNameSet.getRoleOptionalFunctionTableName() + " (role_id,tree_item_id) values (?,?)";
                jdbcTemplate.update(insertOptionalFunctionStr, new Object[]{roleId, haveItemIdArr[i]});
                optionalFunctionSet.add(haveItemIdArr[i].substring(0, 6));

            } else {
                String insertMenuStr = "insert into " + frameworkTableNameSet.getRoleMenuTableName() + " (role_id,menu_id) values (?,?)";
                jdbcTemplate.update(insertMenuStr, new Object[]{roleId, haveItemIdArr[i]});
                menuSet.add(haveItemIdArr[i]);
            }
        }
        // Inserts the owning menu of each granted function unless the array already granted that
        // menu, so after saving the role has a menu row for every granted function's menu. The set
        // inserts each implied menu once even when several of its functions are granted.
        for (String optionalMenuId : optionalFunctionSet) {
            if (!menuSet.contains(optionalMenuId)) {
                String insertMenuStr = "insert into " + frameworkTableNameSet.getRoleMenuTableName() + " (role_id,menu_id) values (?,?)";
                jdbcTemplate.update(insertMenuStr, new Object[]{roleId, optionalMenuId});
            }
        }
        return true;
    }


    /**
     * get role info
     *
     * @param roleId role id
     * @return role info Map
     */
    public Map getRoleInfo(String roleId) {
        // queryForMap expects exactly one row and throws when the id matches none or several.
        String selectStr = "select * from " + frameworkTableNameSet.getRoleTableName() + " where id=?";
        return jdbcTemplate.queryForMap(selectStr, new Object[]{roleId});
    }

    /**
     * access some module  all menuid list
     *
     * @param moduleId the module id
     * @return all menuid list
     */
    public List<String> getAllMenuId(String moduleId) {

        // Matches menu ids beginning with moduleId by appending % to a LIKE pattern; any % or _
        // inside moduleId also acts as a wildcard.
        String menuIdPrefix = moduleId;
        String selectStr = "select menu_id from " + frameworkTableNameSet.getMenuItem() + " where menu_id like ? and state='Y'";
        return jdbcTemplate.query(selectStr, new Object[]{menuIdPrefix + "%"}, new ListOfOneStringFieldRowMapper());
    }

    /**
     * 对某一段sql进行校验操作，如果校验通过，返回校验结果（通过或者正常）
     *
     * @param optClause
     * @return 对数据库操作的语句的校验结果集
     */
    public List validateInfo(String optClause) {
        // Executes the given statement text as is and returns each result row as a column map.
        return jdbcTemplate.queryForList(optClause);
    }
}
