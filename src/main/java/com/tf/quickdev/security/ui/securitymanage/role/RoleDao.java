/*
 * Runs the SQL for the role table and its role-menu and role-user link tables through Spring's
 * JdbcTemplate and NamedParameterJdbcTemplate. Table names are read from FrameworkTableNameSet on
 * every call. Role ids are bound as strings through String.valueOf. The methods that change role
 * rows carry @RefreshDataPool("FW_ROLE").
 */
package com.tf.quickdev.security.ui.securitymanage.role;

import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.db.DBUtils;
import com.tf.quickdev.component.ui.datapool.anno.RefreshDataPool;
import com.tf.quickdev.ext.spring.jdbc.Condition;
import com.tf.quickdev.ext.spring.jdbc.ConditionDef;
import com.tf.quickdev.security.ui.securitymanage.UserAndRoleExtendFieldInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 角色管理.
 */
@Component
public class RoleDao {
	@Autowired
	private JdbcTemplate jdbcTemplate;
	@Resource
	private NamedParameterJdbcTemplate namedParaJdbcTemplate;
	@Resource
	private FrameworkTableNameSet frameworkTableNameSet;

	/**
	 * searchRoles combines these clause templates with the request parameters through Condition to
	 * build its WHERE text.
	 */
	private ConditionDef conditionDef = new ConditionDef(
			new Object[][] { { "id=:id" }, { "name like '%:name%'" } });

	public List searchRoles(Map paramMap) {
		Condition condition = new Condition(conditionDef, paramMap);
		String selectStr = " SELECT * FROM " + frameworkTableNameSet.getRoleTableName()
				+ condition.getConditionClauseWithWhere();
		// The named placeholders in the condition are bound from the same paramMap.
		return DBUtils.search(namedParaJdbcTemplate, selectStr, paramMap);
	}
	

	public List getAllRoles() {
		return jdbcTemplate.queryForList(
				"select * from " + frameworkTableNameSet.getRoleTableName() + " order by id");
	}

	@RefreshDataPool("FW_ROLE")
	public void createNewRole(Role role) {
		// The argument order below matches the column list: id, description, state, name.
		String insertStr = "INSERT INTO " + frameworkTableNameSet.getRoleTableName()
				+ "(id, description, state, name)   VALUES(?, ?, ?, ?)";
		// A field the form leaves out is stored as SQL NULL.
		jdbcTemplate.update(insertStr, String.valueOf(role.getId()), role.getDescription(),
				role.getState(), role.getName());
	}

	@RefreshDataPool("FW_ROLE")
	public int deleteRole(String roleId) {
		// The NOT IN subquery makes the delete conditional. The count is 1 only when the role
		// exists and no user references it, and the controller relies on that count.
		String deleteStr = "delete from " + frameworkTableNameSet.getRoleTableName()
				+ " where id=? and id not in(select distinct ROLE_ID from " + frameworkTableNameSet.getRoleUserTableName() + ")";
		return jdbcTemplate.update(deleteStr, String.valueOf(roleId));
	}

	public void deleteRoleAndMenu(String roleId) {
		String deleteStr = "delete from " + frameworkTableNameSet.getRoleMenuTableName() + " where ROLE_ID=?";
		jdbcTemplate.update(deleteStr, String.valueOf(roleId));
	}

	public void deleteRoleAndUser(String roleId) {
		String deleteStr = "delete from " + frameworkTableNameSet.getRoleUserTableName() + " where ROLE_ID=?";
		jdbcTemplate.update(deleteStr, String.valueOf(roleId));
	}

	public Map getRoleInfoMap(String roleId) {
		String selectStr = "select * from " + frameworkTableNameSet.getRoleTableName() + " where id=?";
		// queryForMap requires exactly one row; Spring throws for zero or several matches.
		return jdbcTemplate.queryForMap(selectStr, String.valueOf(roleId));
	}

	@RefreshDataPool("FW_ROLE")
	public void saveModifyRoleInfo(Role role) {
		String updateStr = "UPDATE " + frameworkTableNameSet.getRoleTableName()
				+ " SET description=?, state=?, name=? WHERE  id=?";
		// Placeholders bind in order, with the id last for the WHERE clause.
		jdbcTemplate.update(updateStr, role.getDescription(), role.getState(),
				role.getName(), String.valueOf(role.getId()));
	}

	public void saveRoleExtendFieldInfo(Map paraMap, UserAndRoleExtendFieldInfo userAndRoleExtendFieldInfo) {
		String roleExtUpdateSqlClause = userAndRoleExtendFieldInfo.getRoleExtendFieldUpdateSqlClause();
		roleExtUpdateSqlClause = roleExtUpdateSqlClause.trim();
		// Trimmed first so a whitespace-only clause counts as empty, meaning there are no
		// extension fields and no update runs.
		if (!roleExtUpdateSqlClause.equals("")) {
			// The configured clause is spliced in as SQL text; its named placeholders are bound
			// from params, a copy of paraMap, so the caller's map is not given the extra roleId
			// key.
			String updateStr = "update " + frameworkTableNameSet.getRoleTableName() + " set " + roleExtUpdateSqlClause
					+ " where id=:roleId";
			// 角色ID以参数绑定，缺失时保持原有的 "null" 值。
			Map params = new HashMap(paraMap);
			params.put("roleId", String.valueOf(paraMap.get("id")));
			namedParaJdbcTemplate.update(updateStr, params);
		}
	}

}
