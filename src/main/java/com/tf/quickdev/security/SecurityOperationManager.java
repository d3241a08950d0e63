package com.tf.quickdev.security;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 *	权限检查操作管理接口 
 *	
 */
public interface SecurityOperationManager {
	//务必要在工程启动时执行的初始化
	public void init();
	
	//角色配置变更时调用
	public void loadUser(String userId);
	
	//登出时执行
	public void removeUser(String userId);
	
	//加载一个角色的配置
	public void loadRole(String roleId);
	
	//移除一个角色的配置
	public void removeRole(String roleId);
	
	//角色配置有变化时执行
	public void modifySecurityConfigOfRole(String roleId);
	
	//命令检查
	public boolean checkRequestValidity(HttpServletRequest request);
	
	//查询用户所有的角色
	public List<String> getRoles(String userId);
	
	//判断用户是否具有某菜单项权限
	public boolean isUserHavePrivilege(String userId, String menuId);
	
	//判断角色是否具有某菜单项权限
	public boolean isRoleHavePrivilege(String roleId, String menuId);
	
	//通过给出的url检查是否有权限
	public boolean checkUrlValidity(String userId, String commandStr);
	
	//通过request获取命令，并检查userId是否有权限
	public boolean checkRequestValidity(String userId, HttpServletRequest request);
	
	//判断给出的url是否需要进行安全检查
	public boolean isNeedSecurityCheck(String url);
	
	//设置Spring jdbc template，注意这是一个set方法
	public void setJdbcTemplate(JdbcTemplate jdbcTemplate);
	
	/**
	 * 判断是否存在这样的操作名称
	 * @param operationName 操作名称
	 * @return
	 */
	public boolean isExistOperation(String operationName);
	
	/**
	 * 根据操作名称获取对应的url集合
	 * @param operationName 操作名称
	 * @return 返回操作名称对应的url集合
	 */
	public Set getUrlSet(String operationName);
	/**
	 * 获取所有的操作名称
	 * @return 返回所有的操作名称
	 */
	public String[] getAllOperationName();
	
	/**
	 * 通过url查找操作名称
	 * @param url
	 * @return
	 */
	public String getOperationName(String url);
	
	/**
	 * 获取操作名称到url集合的映射
	 * @return 返回操作名称到url集合的映射
	 */
	public Map<String, Set> getOperationName2UrlMap();
}
