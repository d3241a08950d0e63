package com.tf.quickdev.security.ui.securitymanage;

public class UserAndRoleExtendFieldInfo {

    private String userExtendFieldUpdateSqlClause;


    private String roleExtendFieldUpdateSqlClause;

    /**
     * set user extend field  sql clause
     * @param userExtendFieldUpdateSqlClause
     *   user extend field  sql clause
     */
    public void setUserExtendFieldUpdateSqlClause(String userExtendFieldUpdateSqlClause) {
        this.userExtendFieldUpdateSqlClause = userExtendFieldUpdateSqlClause;
    }

    /**
     * get user extend field  sql clause
     * @return  user extend field  sql clause
     */
    public String getUserExtendFieldUpdateSqlClause() {
        return userExtendFieldUpdateSqlClause;
    }
    /**
     * set role extend field  sql clause
     * @param roleExtendFieldUpdateSqlClause
     *   role extend field  sql clause
     */
    public void setRoleExtendFieldUpdateSqlClause(String roleExtendFieldUpdateSqlClause) {
        this.roleExtendFieldUpdateSqlClause = roleExtendFieldUpdateSqlClause;
    }

    /**
     * get role extend field  sql clause
     * @return  role extend field  sql clause
     */
    public String getRoleExtendFieldUpdateSqlClause() {
        return roleExtendFieldUpdateSqlClause;
    }

}
