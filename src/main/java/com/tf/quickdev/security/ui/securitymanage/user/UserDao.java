/*
 * Reads and writes user rows, user-role link rows and arbitrary table columns through Spring's
 * JDBC templates, with every table name taken from FrameworkTableNameSet. Positional queries go
 * through jdbcTemplate and map-driven ones through namedParaJdbcTemplate, so map keys must match
 * the :name placeholders. Creating or editing a user writes the user row first and then calls
 * updateRoleConfigForUser to insert role links; editing deletes the old links in between.
 * modifyColumn and insertColumn check each column name against the table's real columns, read by
 * getColumnNames, before building SQL.
 */
package com.tf.quickdev.security.ui.securitymanage.user;

import com.tf.common.util.lang.StringUtils;
import com.tf.quickdev.FrameworkTableNameSet;
import com.tf.quickdev.component.db.DBUtils;
import com.tf.quickdev.ext.spring.jdbc.Condition;
import com.tf.quickdev.ext.spring.jdbc.ConditionDef;
import com.tf.quickdev.ext.spring.jdbc.ListOfOneStringFieldRowMapper;
import com.tf.quickdev.security.ui.securitymanage.UserAndRoleExtendFieldInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 类描述：用户管理操作数据库都在这里
 */
@Component
public class UserDao {
    /**
     * Runs statements with positional ? parameters bound from Object arrays.
     */
    @Resource
    private JdbcTemplate jdbcTemplate;
    /**
     * Runs statements whose :name placeholders are filled from a Map by key.
     */
    @Resource
    private NamedParameterJdbcTemplate namedParaJdbcTemplate;

    /**
     * Supplies the user, role and role-user table names that every statement here concatenates
     * into its SQL.
     */
    @Autowired
    private FrameworkTableNameSet frameworkTableNameSet;

    /**
     * Condition fragments that search hands to Condition together with the caller's map; they name
     * the parameters userId, trueName and loginName.
     */
    private ConditionDef conditionDef = new ConditionDef(new Object[][] {
            {"u.user_id = :userId" },
            {"u.true_name like '%:trueName%'"},
            {"u.login_name like '%:loginName%'"}});


    /**
     * 根据用户名称得到用户的登录所需要的所有信息
     * <p/>
     * 一般只有一条记录
     *
     * @param userName：用户登录
     *            名
     * @return 用户信息列表：如用户密码，用户ID，用户的状态，是否必须修改密码，用户密码最后修改时间
     */
    public List getUserLoginInfoByName(String userName) {
        // Selects only the columns a login check needs, matched on login_name.
        String selectStr = "select password,user_id,state,must_modify,password_modify_time from " + frameworkTableNameSet.getSysUserTableName()
                + " where login_name=?";
        // Each row comes back as a column-to-value map; an unknown name gives an empty list, so
        // callers must check its size.
        return jdbcTemplate.queryForList(selectStr, new Object[]{userName});
    }

    /**
     * 获取用户信息（按照用户id)
     *
     * @param userId
     * @return 用户信息，包含逗号分隔的角色ID（ROLE_ID）和角色名称（ROLE_NAME）
     */
    public Map getUserInfoMap(String userId) {
        // queryForMap expects exactly one row and throws a Spring
        // IncorrectResultSizeDataAccessException when the id matches none or several.
        String selectStr = "select * from " + frameworkTableNameSet.getSysUserTableName() + " where user_id=?";
        Map userInfoMap = jdbcTemplate.queryForMap(selectStr, new Object[]{userId});

        // 获取用户拥有的角色ID，以逗号连接
        List<String> roleIdList = jdbcTemplate.query("select role_id from " + frameworkTableNameSet.getRoleUserTableName() + " where user_id=?",
                new Object[]{userId}, new ListOfOneStringFieldRowMapper());

        // The role ids are joined into one comma string, which is the value stored under ROLE_ID.
        String roleStr = StringUtils.makeCommaStr(roleIdList);

        // 连接查询
        List<String> roleNameList = jdbcTemplate.query("select r.name from " + frameworkTableNameSet.getRoleUserTableName() + " ru,"
                + frameworkTableNameSet.getRoleTableName()
                + " r where ru.role_id=r.id and ru.user_id=?", new Object[]{userId}, new ListOfOneStringFieldRowMapper());
        // ROLE_ID and ROLE_NAME come from two separate queries without ORDER BY, so the position
        // of an id in one string is not guaranteed to match the position of its name in the other.
        userInfoMap.put("ROLE_ID", roleStr);
        userInfoMap.put("ROLE_NAME",StringUtils.makeCommaStr(roleNameList));
        return userInfoMap;
    }

    public String getPasswordById(String userId) {
        String selectStr = "select password from " + frameworkTableNameSet.getSysUserTableName() + " where user_id=?";
        // queryForObject throws if no row matches, rather than returning null.
        return jdbcTemplate.queryForObject(selectStr,String.class,new Object[]{userId});
    }

    /**
     * 根据查询条件获取用户，用作显示已经录入的用户信息
     *
     * @param paramMap
     *            查询条件
     * @return 用户列表
     */
    public List search(Map paramMap) {
        // Condition combines conditionDef with paramMap to produce the clause appended below.
        Condition condition = new Condition(conditionDef, paramMap);

        StringBuilder strb = new StringBuilder();
        strb.append(" select u.*,r.ROLE_ID from ");
        strb.append(frameworkTableNameSet.getSysUserTableName());
        // The subquery collapses each user's role links into one comma-joined ROLE_ID with
        // group_concat; the left join keeps users without roles, whose ROLE_ID is null.
        strb.append(" u left join (select USER_ID,group_concat( ROLE_ID) ROLE_ID from ");
        strb.append(frameworkTableNameSet.getRoleUserTableName());
        // The constant 1=1 gives the appended condition clause something to attach to with its
        // leading operator, and leaves a valid query when the clause is empty.
        strb.append(" group by USER_ID) r on u.USER_ID = r.USER_ID where 1=1 ");
        strb.append(condition.getConditionClauseWithStartRelateOperatorIfNeeded());

        // DBUtils.search runs the built SQL with paramMap supplying the named parameters.
        return DBUtils.search(namedParaJdbcTemplate,strb.toString(),paramMap);
    }

    /**
     * 验证所要添加的用户登录名是否有重复
     *
     * @param loginName
     *            要添加的用户登录名
     * @return true：存在 false：不存在,不会重复
     */
    public boolean isExistLoginName(String loginName) {
        String selectStr = "select 1 from " + frameworkTableNameSet.getSysUserTableName() + " where login_name=?";
        // Selecting the constant 1 only tests existence; any row means the login name is already
        // taken.
        return jdbcTemplate.queryForList(selectStr, new Object[]{loginName}).size() != 0;
    }

    /**
     * 向数据库中插入一个新用户
     *
     * @param map
     */
    public void createNewUser(Map map) {
        StringBuilder strb = new StringBuilder();
        strb.append("INSERT INTO " + frameworkTableNameSet.getSysUserTableName());
        strb.append(" (login_name, true_name, state, user_id,password,");
        strb.append(" create_time,modify_time,creator,");
        // must_modify is forced to 'Y' and password_modify_time is set to now, so a new user
        // starts flagged to change the password; modifyPassword later sets it to 'N'.
        strb.append(" remark,department_id,modifieer,org_id,must_modify,password_modify_time) VALUES(")
                .append(" :login_name, :true_name, :state, :user_id,:password,")
                .append(" sysdate(),sysdate(),:creator,")
                .append(" :remark,:department_id,:modifieer,:org_id,'Y',sysdate() )");
        // The map must hold a key for every named placeholder listed above.
        namedParaJdbcTemplate.update(strb.toString(), map);

        // 建立用户，角色对应关系
        updateRoleConfigForUser(map);
    }

    /**
     * 保存修改用户信息
     *
     * @param map
     *            登录名，用户姓名，状态，备注，部门，修改人，所属单位，用户ID，角色
     */
    public void saveModifyUserInfo(Map map) {
        StringBuilder strb = new StringBuilder();
        strb.append(" UPDATE " + frameworkTableNameSet.getSysUserTableName());
        strb.append(" SET LOGIN_NAME=:login_name,TRUE_NAME=:true_name,");
        strb.append(" STATE=:state,MODIFY_TIME=sysdate(),");
        strb.append(" REMARK=:remark,DEPARTMENT_ID=:department_id,");
        strb.append(" MODIFIEER=:modifieer,ORG_ID=:org_id ");
        strb.append(" WHERE user_id=:user_id ");
        namedParaJdbcTemplate.update(strb.toString(),map);

        // 更新用户与角色关系
        String delStr = "delete from " + frameworkTableNameSet.getRoleUserTableName() + " where user_id=?";
        // Old links are removed before reinserting from the map; if role_id is empty, the user is
        // left with no roles.
        jdbcTemplate.update(delStr, new Object[]{map.get("user_id")});
        updateRoleConfigForUser(map);
    }

    /**
     * 删除用户
     *
     * @param userId
     *            用户的ID号 ,只删除用户基本表中的记录
     */
    public void deleteUser(String userId) {
        // Only the user row is removed; the role links stay unless deleteUserAndRole is also
        // called.
        String delStr = "delete from " + frameworkTableNameSet.getSysUserTableName() + " where user_id=?";
        jdbcTemplate.update(delStr, new Object[]{userId});
    }

    /**
     * 删除用户和角色之间的关联部分
     *
     * @param userId
     */
    public void deleteUserAndRole(String userId) {
        String delStr = "delete from " + frameworkTableNameSet.getRoleUserTableName() + " where user_id=?";
        jdbcTemplate.update(delStr, new Object[]{userId});
    }

    /**
     * 更新用户，角色对应
     *
     * @param paraMap
     *            用户，角色对应
     */
    public void updateRoleConfigForUser(Map paraMap) {
        // role_id may be a single String or a String array; when it is empty no link is written.
        if (!StringUtils.isEmpty(paraMap.get("role_id"))) {
            if (paraMap.get("role_id") instanceof String) {
                String insertStr = "insert into " + frameworkTableNameSet.getRoleUserTableName() + "(user_id,role_id) values(?,?)";
                jdbcTemplate.update(insertStr, new Object[]{paraMap.get("user_id"), paraMap.get("role_id")});
            } else {
                // Any role_id value that is neither a String nor a String array fails this cast
                // with ClassCastException.
                String[] roleIdArr = (String[]) paraMap.get("role_id");
                for (int i = 0; i < roleIdArr.length; i++) {
                    String insertStr = "insert into " + frameworkTableNameSet.getRoleUserTableName() + "(user_id,role_id) values(?,?)";
                    jdbcTemplate.update(insertStr, new Object[]{paraMap.get("user_id"), roleIdArr[i]});
                }
            }
        }

    }

    /**
     * 修改用户的密码
     *
     * @param userId
     *            用户的id号
     * @param priPassword
     *            原密码
     * @param newPassword
     *            新密码
     * @return 更新的记录数
     */
    public int modifyPassword(String userId, String priPassword, String newPassword) {
        // The where clause includes the old password, so nothing changes unless it matches; the
        // return value is then 0 instead of 1.
        String updateStr = "update " + frameworkTableNameSet.getSysUserTableName() + " set password=?,must_modify='N',password_modify_time=sysdate()" + " where user_id=? and password=?";
        // Argument order follows the placeholders: new password, user id, old password.
        return jdbcTemplate.update(updateStr, new Object[]{newPassword, userId, priPassword});
    }

    /**
     * 保存用户扩展字段信息
     * @param paraMap
     * @param userAndRoleExtendFieldInfo
     */
    public void saveUserExtendFieldInfo(Map paraMap,UserAndRoleExtendFieldInfo userAndRoleExtendFieldInfo) {

        // The clause is trimmed so a blank one counts as no extension fields, and then no update
        // runs.
        String userExtUpdateSqlClause = userAndRoleExtendFieldInfo.getUserExtendFieldUpdateSqlClause().trim();
        if (!userExtUpdateSqlClause.equals("")) {
            // The extension clause sits between the table name and the where.
            String updateStr = "update " + frameworkTableNameSet.getSysUserTableName() + " " + userExtUpdateSqlClause + " where user_id=:user_id ";
            namedParaJdbcTemplate.update(updateStr,paraMap);
        }
    }

    /**
     * 修改表的字段数据信息
     *
     * @param tableName--
     *            表名
     * @param whereKey--
     *            where条件字段
     * @param whereVal--
     *            字段值
     * @param obj--
     *            需要修改的数据表的字段名及值，依次成对排列
     */
    public void modifyColumn(String tableName, String whereKey, String whereVal,Object... obj) {
        StringBuilder strb = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        // All column names are checked against the table before any SQL is assembled.
        if (obj != null && obj.length > 0) {
            Set<String> columnNames = getColumnNames(tableName);
            checkColumnName(columnNames, whereKey);
            // Only the even positions are names; odd positions hold their values.
            for (int i = 0; i < obj.length; i += 2) {
                checkColumnName(columnNames, obj[i]);
            }
            strb.append(" update " + tableName + " set ");
            // Each iteration consumes one name-value pair, since ++i reads the value and the
            // loop's i++ moves to the next name; the pair at length-2 gets no trailing comma.
            // Example: obj = {"A",1,"B",2} builds "update T set A=?,B=? where K=?" with args
            // ["1","2",whereVal]. String.valueOf turns a null value into the text "null".
            for (int i=0;i<obj.length;i++) {
                if (i!= obj.length-2) {
                    strb.append(obj[i] + "=?,");
                    args.add(String.valueOf(obj[++i]));
                }else{
                    strb.append(obj[i] + "=?");
                    args.add(String.valueOf(obj[++i]));
                }
            }
            strb.append(" where " + whereKey + "=?");
        }
        // whereVal is added last to match the final placeholder in the where clause.
        args.add(whereVal);
        jdbcTemplate.update(strb.toString(), args.toArray());
    }

    public void insertColumn(String tableName,Map map) {
        StringBuilder strb = new StringBuilder();
        strb.append(" INSERT INTO " + tableName + "(");
        StringBuilder strbValue = new StringBuilder();
        Set<String> columnNames = getColumnNames(tableName);
        // Each map key becomes both a column name and a :key placeholder in the same pass, so the
        // two lists stay aligned even though map key order is not fixed. Example: {a=1,b=2} builds
        // "INSERT INTO T(a,b) VALUES ( :a,:b)".
        for (Object key:map.keySet()) {
            checkColumnName(columnNames, key);
            strb.append(key+",");
            strbValue.append(":"+key+",");
        }
        // Drops the trailing comma left by the loop in each list.
        strb.deleteCharAt(strb.length() -1);
        strb.append(") VALUES ( ");
        strbValue.deleteCharAt(strbValue.length() -1);
        strb.append(strbValue+")");
        namedParaJdbcTemplate.update(strb.toString(),map);
    }

    private Set<String> getColumnNames(String tableName) {
        // The condition 1=0 returns no rows, only metadata, so reading the column names costs one
        // empty query.
        String[] names = jdbcTemplate.queryForRowSet("select * from " + tableName + " where 1=0").getMetaData().getColumnNames();
        Set<String> columnNames = new HashSet<String>();
        for (String name : names) {
            // Names are upper-cased with Locale.ENGLISH so the comparison ignores case and is not
            // changed by locale rules such as the Turkish dotless i.
            columnNames.add(name.toUpperCase(Locale.ENGLISH));
        }
        return columnNames;
    }

    private void checkColumnName(Set<String> columnNames, Object column) {
        // A null or unknown column name throws IllegalArgumentException before any statement is
        // run.
        if (column == null || !columnNames.contains(String.valueOf(column).toUpperCase(Locale.ENGLISH))) {
            throw new IllegalArgumentException("Unknown column: " + column);
        }
    }


}
