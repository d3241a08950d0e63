/*
 * Implements SecurityOperationManager so that every permission and request check succeeds and no
 * URL is reported as needing a security check. The load, remove and modify methods do nothing. The
 * operation lookups read two maps that no method of this class fills, so they return empty
 * results, except isExistOperation, which returns true for any name.
 */
package com.tf.quickdev.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 直接放行
 *
 */
public class NoCheckAndDirectReleaseSecurityOperationManager implements SecurityOperationManager {

    private Map<String, String> url2OperationNameMap = new HashMap<String, String>();

    private Map<String, Set> operationName2UrlSetMap = new HashMap<String, Set>();

    @Resource
    private ApplicationContext applicationContext;

    @Resource
    private JdbcTemplate jdbcTemplate;

    public void init() {

    }

    @Override
    public void loadUser(String userId) {

    }

    @Override
    public void removeUser(String userId) {

    }

    public void modifyRoleConfigOfUser(String userId) {

    }

    public void loadRole(String roleId) {

    }

    public void removeRole(String roleId) {

    }

    public void modifySecurityConfigOfRole(String roleId) {

    }

    public boolean checkRequestValidity(HttpServletRequest request) {
        return true;
    }

    /**
     * Returns null rather than an empty list, so callers get no role list for any user.
     */
    public List<String> getRoles(String userId) {
        return null;
    }

    public boolean isUserHavePrivilege(String userId, String menuId) {
        return true;
    }

    public boolean isRoleHavePrivilege(String roleId, String menuId) {
        return true;
    }

    public boolean checkUrlValidity(String userId, String commandStr) {

        return true;

    }

    public boolean checkRequestValidity(String userId, HttpServletRequest request) {
        return true;
    }

    /**
     * Returning false tells callers that no URL is subject to a security check.
     */
    public boolean isNeedSecurityCheck(String url) {
        return false;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {

    }

    /**
     * 判断操作是否存在
     *
     * @param operationName
     */
    public boolean isExistOperation(String operationName) {
        return true;
    }

    /**
     * Unknown operation names yield a new empty set rather than null, so callers can iterate the
     * result directly.
     */
    public Set getUrlSet(String operationName) {
        Set urlSet = operationName2UrlSetMap.get(operationName);

        if (urlSet == null) {
            return new HashSet(0);
        } else {
            return urlSet;
        }
    }

    /**
     * Copies the key set into an array sized to the key count; an empty map gives a zero-length
     * array.
     */
    public String[] getAllOperationName() {
        return operationName2UrlSetMap.keySet().toArray(new String[operationName2UrlSetMap.keySet().size()]);
    }

    public String getOperationName(String url) {
        return url2OperationNameMap.get(url);
    }

    /**
     * Returns the map itself rather than a copy, so entries a caller adds become visible to
     * getUrlSet and getAllOperationName.
     */
    public Map<String, Set> getOperationName2UrlMap() {
        return operationName2UrlSetMap;
    }

}
