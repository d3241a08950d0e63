/*
 * Serves the AJAX endpoints for user login, user administration and password changes, using a user
 * DAO, Redis hashes for lockout state, and the security operation manager's user cache. Login runs
 * a fixed chain of checks (empty fields, session verification code, a single matching user, user
 * state, lock, password), and each failure writes an audit row through recordUserLoginInfo and
 * returns early. Lockout state lives in two Redis hashes keyed by user id, passwordErrorCount and
 * passwordErrorTime, which login, lockAndUnlock and modifyUserMap all read or write. The private
 * validators return null to pass, or a map holding isOk false and msg to fail.
 */
package com.tf.quickdev.security.ui.securitymanage.user;

import com.tf.common.util.lang.StringUtils;
import com.tf.common.util.redis.RedisUtil;
import com.tf.common.util.safeguard.MD5Protecter;
import com.tf.common.util.uuid.UuidUtils;
import com.tf.quickdev.component.seq.DatabaseAutoIncreaseSequenceGenerator;
import com.tf.quickdev.mvc.Data;
import com.tf.quickdev.mvc.RequestUtils;
import com.tf.quickdev.mvc.anno.Ajax;
import com.tf.quickdev.mvc.anno.Attr;
import com.tf.quickdev.mvc.anno.Controller;
import com.tf.quickdev.mvc.anno.Para;
import com.tf.quickdev.mvc.anno.SessionAttr;
import com.tf.quickdev.mvc.anno.Url;
import com.tf.quickdev.security.SecurityOperationManager;
import com.tf.quickdev.security.anno.Operation;
import com.tf.quickdev.security.anno.Security;
import com.tf.quickdev.security.ui.securitymanage.UserAndRoleExtendFieldInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Each operation lists, comma-separated, the endpoint URLs that belong to one named permission.
 * UserLogin, SearchUser, ValidateUrls, ModifyPassword and ValidatePassword appear in none of them.
 */
@Security({
		@Operation(name = "新增用户", url = "CreateBtn.ajax,SaveNewUserInfo.ajax"),
		@Operation(name = "修改用户", url = "ModifyBtn.ajax,ModifyUser.ajax,SaveModifyUserInfo.ajax"),
		@Operation(name = "删除用户", url = "DeleteBtn.ajax,DeleteUser.ajax"),
		@Operation(name = "重置密码", url = "ResetBtn.ajax,ResetPassword.ajax"),
		@Operation(name = "解除与锁定", url = "LockAndUnlockBtn.ajax,LockAndUnlock.ajax")
})
@Controller
public class UserController {

	private final static Logger log = LoggerFactory.getLogger(UserController.class); //日志记录器
	@Resource
	private UserDao userDao ;//用户dao
	
	@Resource
	private UserAndRoleExtendFieldInfo userAndRoleExtendFieldInfo;
	
	@Resource
	private SecurityOperationManager securityOperationManager; //安全相关的操作管理器
	
	@Resource
	private DatabaseAutoIncreaseSequenceGenerator seqGenerator ;//ID生成器
	
	// When true, login compares the input case-insensitively against the session attribute
	// randomString.
	@Value("${com.security.isNeedVerificationCode}")
	private boolean isNeedVerificationCode ;
	
	// Minimum password length, parsed with Integer.parseInt in validatePasswordByWidth.
	@Value("${com.tf.password.weight}")
	private String passwordWeight ;
	
	// "2" or "3" selects a stricter regex in validatePasswordByLevel; any other value uses the
	// default character-set pattern.
	@Value("${com.tf.password.security.level}")
	private String passwordStrength ;
	
	// Count of wrong passwords at which login stamps the lock time. lockAndUnlock also writes it
	// as the counter when locking by hand, and modifyUserMap compares against it as a string.
	@Value("${com.tf.password.lock.count}")
	private String passwordLockCount ;
	
	// Lock duration in days; -1 means a stamped lock never expires on its own.
	@Value("${com.tf.password.lock.time}")
	private String passwordLockTime ;
	
	// Days since the last password change after which login asks for a new password; empty or not
	// above zero disables the check.
	@Value("${com.tf.password.remind.modify.time}")
	private String passwordRemindModifyTime ;
	
	@Autowired
	private RedisTemplate<String,Object> redisTemplate;
	
	/**
	 * 系统中登录的ajax
	 * @param userName 用户名
	 * @param password 密码
	 * @param request 请求
	 * @return ajax的数据
	 */
	@Url("UserLogin.ajax")
	@Ajax
	public Data ajaxLogin(@Para("username")String userName,@Para("password")String password,@Para("userIdentifyingCode")String userIdentifyingCode,HttpServletRequest request){
		String ip = RequestUtils.getClientIp(request);
		Data data = new Data() ;
		boolean isOk = false;
		if(StringUtils.isEmpty(userName)){
			data.add("isOk",isOk);
			data.add("msg", "用户名不能为空，请重新输入！");
			recordUserLoginInfo(null,ip,isOk,"用户名为空！");
			return data ;
		}
		if(StringUtils.isEmpty(password)){
			data.add("isOk",isOk);
			data.add("msg", "密码不能为空，请重新输入！"); 
			recordUserLoginInfo(null,ip,isOk,userName+"输入的密码为空！");
			return data ;
		}
		// A missing attribute becomes "", so when codes are required a session without a generated
		// code always fails. A null userIdentifyingCode also fails equalsIgnoreCase.
		String verificationCode = StringUtils.null2Str(request.getSession().getAttribute("randomString")); //已生成的验证码
		if(isNeedVerificationCode && (verificationCode.equals("") || !verificationCode.equalsIgnoreCase(userIdentifyingCode))){
			data.add("isOk",isOk);
			data.add("msg", "验证码错误，请重新输入！");
			recordUserLoginInfo(null,ip,isOk,userName+"输入的验证码错误！");
			return data ;
		}
		
		String userId = null; //用户的ID
		List userInfoList = userDao.getUserLoginInfoByName(userName);
		// Only exactly one row proceeds; zero or several rows take the else branch, which returns
		// the same message as a wrong password.
		if(userInfoList.size()==1){
			Map userMap = (Map)userInfoList.get(0);
			userId = StringUtils.null2Str(userMap.get("user_id"));
			
			//用户状态验证
			Map errorMap = validateUserState(userMap.get("state"));
			if(errorMap != null){
				recordUserLoginInfo(userId,ip,isOk,userName+"不是有效的用户！");
				data.addAll(errorMap);
				return data;
			}
			
			//用户是否被锁验证
			Object passwordErrorTime = redisTemplate.opsForHash().get(RedisUtil.makeKey("passwordErrorTime"),userId);
			errorMap = validatePasswordLock(passwordErrorTime,userId);
			if(errorMap != null){
				recordUserLoginInfo(userId,ip,isOk,userName+"账号的已锁定！");
				data.addAll(errorMap);
				return data;
			}
			
			//登录密码验证
			errorMap = validateExistPasswordById(userId, RequestUtils.convertHalfAngle(password));
			if(errorMap != null){
				// increment creates the field at 1 when it is absent. With a lock count of 5, the
				// fifth failure stamps the current time, and from then on validatePasswordLock
				// rejects attempts until the lock expires.
				Long errorCount = redisTemplate.opsForHash().increment(RedisUtil.makeKey("passwordErrorCount"), userId, 1L) ;
				int lockCount = Integer.parseInt(StringUtils.null2Str(passwordLockCount));
				if(errorCount>=lockCount){
					redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorTime"), userId, StringUtils.null2Str(System.currentTimeMillis()));
				}
				// Invalidating the session also drops randomString, so the next attempt needs a
				// freshly generated verification code.
				HttpSession session = request.getSession() ;
				if(session!=null){
					session.invalidate();//刷新session的值
				}
				data.addAll(errorMap);
				data.add("msg", "用户名或密码错误请重新输入！");
				recordUserLoginInfo(userId,ip,isOk,userName+"输入的密码与真实密码不符！");
				return data;
			}
			Map userInfoMap = userDao.getUserInfoMap(userId); //用户的基本信息的Map
			// The pre-login session is discarded and a new one created before user data is copied
			// in. Keys are lower-cased so that, for example, USER_ID becomes user_id, which the
			// @SessionAttr("user_id") parameters of the other endpoints read.
			request.getSession().invalidate();//刷新session的值
			HttpSession  session = request.getSession() ;//得到session对象
			Set<Map.Entry> entrySet = userInfoMap.entrySet();
			for (Map.Entry entry : entrySet) {
				session.setAttribute(((String)entry.getKey()).toLowerCase(), entry.getValue());
			}
			// Counters are reset only here, after a correct password.
			redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorCount"), userId, "0"); //redis中密码错误次数为0
			redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorTime"), userId, "");  //redis中密码错误的时间为空
			
			//强制更改密码验证
			String must_modify = StringUtils.null2Str(userInfoMap.get("MUST_MODIFY"));
			Map noticeMap = validateMustModifyPassword(must_modify);
			
			//超过几天未修改密码后提醒更改密码验证
			if(noticeMap==null){
				String passwordModifyTime = StringUtils.null2Str(userInfoMap.get("PASSWORD_MODIFY_TIME"));
				noticeMap = validatePasswordModifyTime(passwordModifyTime,passwordRemindModifyTime);
			}
			//token令牌校验
			String loginToken = request.getParameter("loginToken");
			if(noticeMap==null){
				String userToken = StringUtils.null2Str(redisTemplate.opsForValue().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("userToken:"+userId))); //redis中该用户的userToken
				noticeMap = validateToken(userToken,ip,loginToken);
			}
			// The token record is overwritten on every successful password check, even when a
			// notice is returned. It holds ip_loginToken_sessionId, which the next login splits on
			// "_".
			redisTemplate.opsForValue().getOperations().delete(RedisUtil.makeKeyWithOutVersionAndModuleInfo("userToken:"+userId));
			redisTemplate.opsForValue().set(RedisUtil.makeKeyWithOutVersionAndModuleInfo("userToken:"+userId), ip+"_"+loginToken+"_"+session.getId());
			// The returned isOk is always true here because it is added after addAll. The audit
			// row counts as a success only for the duplicate-login notice; a must-modify notice is
			// logged with isOk false and its own message.
			if(noticeMap!=null){
				String msg = StringUtils.null2Str(noticeMap.get("msg"));
				String duplicate_flag = StringUtils.null2Str(noticeMap.get("duplicate_flag"));
				if(duplicate_flag.equals("Y")){
					isOk = true;
					msg = userName+"登录成功！" + msg ;
				}
				recordUserLoginInfo(userId,ip,isOk,msg);
				data.addAll(noticeMap);
				data.add("isOk", true);
				data.add("USER_ID", userId);
				String trueName = StringUtils.null2Str(userInfoMap.get("TRUE_NAME"));
				data.add("TRUE_NAME", trueName);
				return data;
			}
			// With no notice, the full user info map is returned with isOk set.
			userInfoMap.put("isOk", true);
			recordUserLoginInfo(userId,ip,true,userName+"登录成功！");
			return new Data(userInfoMap);
		}else{
			HttpSession session = request.getSession() ;
			if(session!=null){
				session.invalidate();//刷新session的值
			}
			data.add("isOk",isOk);
			data.add("msg", "用户名或密码错误请重新输入！"); 
			recordUserLoginInfo(userId,ip,isOk,userName+"是不存在的用户！");
			return data ;
		}
	}
	
	/**
	 * 按照查询条件搜索查询用户Ajax
	 * @param paramMap 查询对象的条件
	 * @return 搜索得到结果的List
	 */
	@Url("SearchUser.ajax")
	@Ajax
	public List searchUserList(Map paramMap){
		// The request map is handed to the DAO search unchanged.
		return userDao.search(paramMap);
	}
	
	/**
	 * 保存新建的用户信息
	 * @return Data（返回的数据包含msg和isOk）
	 */
	@Url("SaveNewUserInfo.ajax")
	@Ajax
	public Data saveNewUserInfo(Map paraMap,@SessionAttr("user_id")String userId){
		Data data = new Data() ;
		boolean isOk = false ;//是否成功
		String msg = "建立用户成功 ！ " ; //返回的信息
		String loginName = StringUtils.null2Str(paraMap.get("login_name")); //登录用户名
		// Login-name uniqueness is checked before any sequence value is consumed.
		if(userDao.isExistLoginName(loginName)){
			data.add("msg", "登录用户名" + loginName + " 已经被使用 ,建立用户失败 ！");
			data.add("isOk", isOk);
			return data;
		}
		String password = StringUtils.null2Str(paraMap.get("password")); //密码
		
		//序列CRUD
		try{
			String newUserId = seqGenerator.generateNextSequence("user_id");//新建的userId
			paraMap.put("user_id", newUserId);
			// The stored hash is MD5 of the half-angle-converted password, the same transform
			// login applies before validateExistPasswordById, so the two hashes can match.
			paraMap.put("password", MD5Protecter.encrypt(RequestUtils.convertHalfAngle(password)));
			paraMap.put("apanage", "");
			paraMap.put("creator", userId);
			paraMap.put("modifieer", userId);
			userDao.createNewUser(paraMap) ;
			// The new user is loaded into the security manager before extend fields are saved. Any
			// exception in these steps returns isOk false with the database message.
			securityOperationManager.loadUser(newUserId);
			userDao.saveUserExtendFieldInfo(paraMap,userAndRoleExtendFieldInfo);
			isOk = true;
		}catch(Exception ex){
			ex.printStackTrace() ;
			if(log.isErrorEnabled()){
				log.error("新增用户过程中出现异常！异常信息是:" + ex.getMessage());
			}
			isOk = false ;
			msg = "数据库异常，建立用户出错 ！" ;
		}
		
		data.add("msg", msg);
		data.add("isOk", isOk);
		return data ;
	}
	
	/**
	 * 修改用户引起的ajax
	 * @param id 用户的id
	 * @return ajax中返回的用户信息
	 */
	@Url("ModifyUser.ajax")
	@Ajax
	public Data modifyUserMap(String id){
		Map map = userDao.getUserInfoMap(id) ;
		Object unlock = redisTemplate.opsForHash().get(RedisUtil.makeKey("passwordErrorCount"),id);
		// UNLOCK is "Y" only when the stored counter string equals the configured lock count, as
		// lockAndUnlock writes when locking. Example: a count of "5" with the hash holding "5"
		// gives Y, while "4" or a missing field gives N.
		map.put("UNLOCK", unlock==null?"N":unlock.equals(passwordLockCount)?"Y":"N");
		return new Data(map);
	}
	
	/**
	 * 保存修改用户导致的数据的修改
	 * @param paraMap 参数
	 * @param userId 用户id
	 * @return 数据
	 */
	@Url("SaveModifyUserInfo.ajax")
	@Ajax
	public Data saveModifyUserInfo(Map paraMap,@SessionAttr("user_id")String userId){
		boolean isOk = true ;
		
		//序列CRUD
		try{
			// The session user is recorded as the modifier; the DAO save and extend-field save
			// come before the security manager reloads the user.
			paraMap.put("modifieer", userId);
			userDao.saveModifyUserInfo(paraMap) ;
			userDao.saveUserExtendFieldInfo(paraMap,userAndRoleExtendFieldInfo);
			securityOperationManager.loadUser(StringUtils.null2Str(paraMap.get("user_id")));
		}catch(Exception ex){
			ex.printStackTrace() ;
			if(log.isErrorEnabled()){
				log.error("修改保存用户过程中出现异常！异常信息是:" + ex.getMessage());
			}
			isOk = false ;
		}
		Data data = new Data();
		data.add("isOk", isOk);
		data.add("msg", isOk?"修改用户信息成功 ！ ":"数据库异常，修改用户信息失败 ！");
		return data ;
	}
	
	/**
	 * 通过用户的id删除用户信息
	 * @param userId
	 * @return 封装在json中的结果
	 */
	@Url("DeleteUser.ajax")
	public JSONObject deleteUser(@Para("id")String userId ){
		
		boolean isOk = true ;//表示删除是否成功
		try{
			// User, user-role links and the cached security user are removed in that order; the
			// first exception stops the rest and reports failure. The id is echoed back so the
			// page can tell which row was handled.
			userDao.deleteUser(userId);
			userDao.deleteUserAndRole(userId);
			securityOperationManager.removeUser(userId);
		}catch(Exception ex){
			ex.printStackTrace() ;
			if(log.isErrorEnabled()){
				log.error("删除用户过程中出现异常！异常信息是:" + ex.getMessage());
			}
			isOk = false ;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("isOk",isOk);
		jsonObject.put("id",userId);
		jsonObject.put("msg",isOk?"成功删除选中的用户信息！":"删除用户信息失败！");
		return jsonObject ;
	}
	
	/**
	 * 验证用户对逗号分隔的各个URL是否有访问权限
	 * @param paramUrl 逗号分隔的URL
	 * @param userId 用户ID
	 * @param request 请求
	 * @return 与各URL顺序对应的验证结果列表
	 */
	@Url("ValidateUrls.ajax")
	@Ajax
	public Data validateUrls(String paramUrl,@Attr("user_id") String userId,HttpServletRequest request){
		// A null paramUrl throws here. Results keep URL order, e.g. "A.ajax,B.ajax" may give
		// [true,false].
		String[] urls = paramUrl.split(",");
		List<Boolean> list = new ArrayList<Boolean>();
		for(int i =0 ; i<urls.length ;i++){
			list.add(securityOperationManager.checkUrlValidity(userId, urls[i]));
		}
		return new Data("list",list);
	}
	
	
	/**
	 * 修改密码
	 * @param userId 用户的ID
	 * @param map 数据的Map
	 * @return 前端页面需要使用的数据
	 */
	@Url("ModifyPassword.ajax")
	@Ajax
	public Data modifyPassword(@SessionAttr("user_id")String userId ,Map map){
		boolean isOk = false;//判断是否成功
		//原密码的为空验证（后台原密码不为空验证）
		String oldPassword = StringUtils.null2Str(map.get("oldPassword"));//旧密码
		if(StringUtils.isEmpty(oldPassword)){
			return  new Data("msg", "旧密码不能为空，请重新输入！","isOk",isOk);
		}
		
		//新密码的为空验证
		String newPassword = StringUtils.null2Str(map.get("newPassword"));//新密码的为空验证
		if(StringUtils.isEmpty(newPassword)){
			return  new Data("msg", "新密码不能为空，请重新输入！","isOk",isOk);
		}
		
		//新密码两次输入验证
		String verifyPassword = StringUtils.null2Str(map.get("verifyPassword")); //两次输入的新密码的确认密码一致验证
		if(!newPassword.equals(verifyPassword)){
			return new Data("msg","操作失败，您两次输入的密码不一致,请重新输入。","isOk",isOk);
		}
		
		//新密码不能与旧密码一致验证
		if(oldPassword.equals(newPassword)){
			return  new Data("msg", "新旧密码一致！！！","isOk",isOk);
		}
		
		Data data = new Data();
		//全角标点符号转半角
		newPassword = RequestUtils.convertHalfAngle(newPassword);
		oldPassword = RequestUtils.convertHalfAngle(oldPassword);
		//基于基本信息中配置的密码强度，密码长度，密码是否正确，进行验证
		Map<String,Object> errorInfo = validatePasswordByWidth(newPassword, passwordWeight);
		if(errorInfo==null){
			errorInfo = validatePasswordByLevel(newPassword,passwordStrength);
			if(errorInfo==null){
				errorInfo = validateExistPasswordById(userId, oldPassword);
			}
		}
		if(errorInfo!=null){
			data.addAll(errorInfo);
			return data ;
		}
		String msg = "旧密码已经改动,密码修改失败!";
		try{
			oldPassword = MD5Protecter.encrypt(oldPassword);
			newPassword = MD5Protecter.encrypt(newPassword);
			// The DAO returns the affected row count. 0 means the stored hash no longer matched
			// the old one, and the default failure message stays.
			if(userDao.modifyPassword(userId,oldPassword, newPassword)>0){
				String pageFlag =StringUtils.null2Str(map.get("pageFlag")); //标记是修改密码的功能点的代号
				// pageFlag "Y" reports isOk true with a message about returning to the login page;
				// otherwise isOk stays false although the password was changed.
				if(pageFlag.equals("Y")){
					isOk = true;
					msg = "您的密码修改成功，确定后将进入登录页面!";
				}else{
					isOk = false;
					msg = "密码修改成功！！！";
				}
				
			}
		}catch(Exception e){
			msg = "操作失败,修改密码过程中,服务器发生错误！";
			e.printStackTrace();
		}
		data.add("isOk", isOk);
		data.add("msg", msg);
		return data ;
	}
	
	/**
	 * 用于判断旧密码是否正确
	 * @param oldPwd 旧密码
	 * @param userId 用户的ID
	 * @return ajax的data的结果
	 */
	@Url("ValidatePassword.ajax")
	@Ajax
	public Data validateOldPassword(@Para("pwd")String oldPwd,@SessionAttr("user_id")String userId){
		Data data = new Data();
		// Returns an empty Data when the password is correct, and the error map otherwise.
		Map errorInfo = validateExistPasswordById(userId, RequestUtils.convertHalfAngle(oldPwd));
		if(errorInfo!=null){
			data.addAll(errorInfo);
		}
		return data ;
	}
	
	/**
	 * 锁定或解锁用户信息
	 * @param user_id 用户ID
	 * @param unlock 为Y时锁定，否则解锁
	 * @return 与操作后的结果相关的数据
	 */
	@Url("LockAndUnlock.ajax")
	@Ajax
	public Data lockAndUnlock(String user_id,String unlock){
		boolean isOk = true;
		String msg ="";
		try{
			// A null unlock throws a NullPointerException, which the catch turns into isOk false.
			// Locking writes the time "-1", which validatePasswordLock treats as never expiring.
			if(unlock.equals("Y")){
				redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorCount"), user_id, passwordLockCount);
				redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorTime"), user_id, "-1");
				msg = "该用户已锁定,需要解锁才能使用！";
			}else{
				redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorCount"), user_id, "0");
				redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorTime"), user_id, "");
				msg = "该用户已解除锁定，可以正常登录！";
			}
		}catch(Exception e){
			isOk = false;
			msg = "解锁或锁定操作出现异常，请联系管理员！";
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("解锁与锁定操作过程中出现异常！异常信息是:" + e.getMessage());
			}
		}
		Data data = new Data();
		data.add("isOk",isOk);
		data.add("msg", msg);
		return data;
	}
	
	/**
	 * 单个用户的密码重置
	 * @param map 需要使用的参数
	 * @return Data的数据
	 */
	@Url("ResetPassword.ajax")
	@Ajax
	public Data resetPassword(Map map){
		boolean isOk = true;
		try{
			String resetpassword = MD5Protecter.encrypt(RequestUtils.convertHalfAngle(StringUtils.null2Str(map.get("resetpassword"))));
			String userId = StringUtils.null2Str(map.get("user_id"));
			// Setting MUST_MODIFY to Y makes the next login return the must-modify notice. The
			// Redis lock counters are not touched.
			userDao.modifyColumn("FW_SYS_USER","user_id", userId, "PASSWORD", resetpassword, "MUST_MODIFY", "Y");
		}catch(Exception e){
			isOk = false;
			e.printStackTrace();
			if(log.isErrorEnabled()){
				log.error("解锁与锁定操作过程中出现异常！异常信息是:" + e.getMessage());
			}
		}
		return new Data("isOk",isOk,"msg",isOk?"用户密码重置操作已成功，新密码已生效！":"用户密码重置操作失败，请联系管理员！");
	}
	
	
	/**
	 * 验证是否强制更改密码
	 * @param must_modify 是否强制更改密码列
	 * @return msg 错误的信息
	 */
	private Map<String,Object> validateMustModifyPassword(String must_modify){
		Map<String,Object> map = null;
		// Only the exact string "Y" forces a change.
		if("Y".equals(must_modify)){
			map = new HashMap<String,Object>();
			map.put("isOk", false);
			map.put("msg", "请修改密码后使用本系统!");
			map.put("must_modify", "Y");
		}
		return map;
	}
	
	/**
	 * 超过几天未修改密码后提醒更改密码验证
	 * @param passwordModifyTime
	 * @param passwordRemindModify
	 * @return 错误信息的Map
	 */
	private Map<String,Object> validatePasswordModifyTime(String passwordModifyTime,String passwordRemindModify){
		Map<String,Object> map = null;
		String errorInfo = null;
		try{
			// Skips the check when the reminder setting is empty or not above zero, or when no
			// modify time is recorded.
			if(!StringUtils.isEmpty(passwordRemindModify) && Integer.parseInt(passwordRemindModify)>0 && !StringUtils.isEmpty(passwordModifyTime)){
				long nowtime = System.currentTimeMillis();
				long modifytime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(passwordModifyTime).getTime();
				// Parsed as long, so the product is computed in long. Example: 90 days gives
				// 90*86,400,000 = 7,776,000,000 ms.
				long remindModifyTime = Long.parseLong(passwordRemindModify)*24*60*60*1000;
				if((nowtime-modifytime)<remindModifyTime){
					return map ;
				}
				errorInfo = "您超过"+passwordRemindModify + "天未修改密码,请修改密码后使用本系统!"; 
			}else{
				return map ;
			}
		}catch(ParseException e){
			errorInfo = "验证密码是否超过指定时间时出现异常，请联系管理员！"; 
			if(log.isErrorEnabled()){
				log.error(e.getMessage());
			}
		}
		map = new HashMap<String,Object>();
		map.put("msg", errorInfo);
		map.put("isOk", false);
		map.put("must_modify", "Y");
		return map;
	}
	
	/**
	 * 判断用户的密码是否锁定
	 * @param passwordErrorTime 密码错误时间
	 * @param userId 用户ID
	 * @return 错误的Map
	 */
	private Map<String,Object> validatePasswordLock(Object passwordErrorTime,String userId){
		Map<String,Object> map = null;
		// A null or "" stamp means the account is not locked.
		if(!(passwordErrorTime==null || passwordErrorTime.equals(""))){
			long lockTime = Integer.parseInt(StringUtils.null2Str(passwordLockTime)) ;
			// With -1 configured or a "-1" stamp, expiry is skipped and control falls through to
			// build the lock map.
			if(lockTime==-1 || passwordErrorTime.equals("-1")){
				
			}else{
				long errorTime = System.currentTimeMillis()-Long.parseLong(StringUtils.null2Str(passwordErrorTime));
				// Example: 1 day is 86,400,000 ms. A stamp 90,000,000 ms old has expired, so both
				// counters are cleared and null is returned, letting login go on to the password
				// check.
				lockTime = lockTime*24*60*60*1000;
				if(errorTime>=lockTime){
					redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorCount"), userId, "0");
					redisTemplate.opsForHash().put(RedisUtil.makeKey("passwordErrorTime"), userId, "");
					return map;
				}
				
			}
			map = new HashMap<String,Object>();
			map.put("isOk", false);
			map.put("msg","用户密码已锁定，请联系管理员!");
		}
		return map;
	}
		
	/**
	 * 检查用户状态是否是有效的
	 * @param state 状态
	 * @return 错误的Map对象如果是null标识状态是有效的
	 */
	private Map<String,Object> validateUserState(Object  state){
		Map map = null;
		// Any state other than the exact string "Y", null included, is rejected.
		if(!"Y".equals(state)){
			map= new HashMap();
			map.put("isOk", false);
			map.put("msg", "用户状态不对，请联系管理员！");
		}
		return map ;
	}
	
	/**
	 * 验证密码是否正确
	 * @param userId 用户ID
	 * @param password 密码
	 * @return 错误信息，如果为空表示该密码是正确的
	 */
	private Map<String,Object> validateExistPasswordById(String userId,String password){
		Map<String,Object> map = null;
		// Compares the stored hash with MD5 of the given password; callers convert to half-angle
		// before calling.
		String truepw = userDao.getPasswordById(userId);
		if(!truepw.equals(MD5Protecter.encrypt(password))){
			map = new HashMap<String,Object>();
			map.put("isOk",false);
			map.put("msg","密码输入错误，请重新输入!");
		}
		return map ;
	}
	
	/**
	 * 验证密码长度是否正确
	 * @param password 密码
	 * @param width 密码长度
	 * @return 错误信息，如果为空表示该密码是有效的
	 */
	private Map<String,Object> validatePasswordByWidth(String password,String width){
		Map<String,Object> map = null;
		// Length counts chars, so a width of 8 rejects a 7-character password.
		if(password.length()<Integer.parseInt(width)){
			map = new HashMap<String,Object>();
			map.put("isOk", false);
			map.put("msg", "密码长度不足规定长度为："+width+"，请重新输入！");
		}
		return map ;
	}
	
	/**
	 * 验证密码的类型是否正确
	 * @param password 密码
	 * @param level 密码类型
	 * @return 错误信息，如果为空表示该密码是有效的
	 */
	private Map<String,Object> validatePasswordByLevel(String password,String level){
		Map<String,Object> map = null;
		String regex = "^[a-zA-Z0-9\\W_!@#$%^&*`~()-+=]*$";
		if(level.equals("2")){
			// Lookaheads require at least one digit and one ASCII letter anywhere. "abc123" passes
			// level 2 but fails level 3, which also needs a character from the special class;
			// "abc123!" passes both.
			regex = "^(?=.*[0-9])(?=.*[a-zA-Z]).*$";
		}else if(level.equals("3")){
			regex = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[\\W_!@#$%^&*`~()-+=]).*$";
		}
		if(!Pattern.matches(regex,password)){
			String msg = "";
			if(level.equals("2")){
				msg = "密码至少包含：数字+字母！";
			}else if(level.equals("3")){
				msg = "密码至少包含：数字+字母+特殊字符！";
			}else{
				msg = "密码的合法字符只能是：数字、字母、特殊字符！";
			}
			map = new HashMap<String,Object>();
			map.put("isOk", false);
			map.put("msg", msg);
		}
		return map;
	}
	
	/**
	 * 验证该用户是否已在其他终端登录且会话仍有效
	 * @param userToken redis中该用户的userToken
	 * @param ip 本次登录的IP
	 * @param loginToken 本次登录的loginToken
	 * @return 重复登录时的提示信息Map，否则为null
	 */
	private Map<String,Object> validateToken(String userToken,String ip,String loginToken){
		Map<String,Object> map = null;
		// An empty record means no earlier login is known, so no notice is produced.
		if(!userToken.equals("")){
			String[] userTokenArr = userToken.split("_") ;
			//0,表示ip,1表示loginToken，2表示sessionId
			if(!(ip.equals(userTokenArr[0]) && String.valueOf(loginToken).equals(userTokenArr[1]))){
				// Reads the Redis TTL of the earlier session's Spring Session key. Above zero
				// means that session is still alive, while Redis returns -2 for a missing key and
				// -1 for one without expiry.
				long frontSessionExpire = redisTemplate.opsForHash().getOperations().getExpire("spring:session:sessions:"+userTokenArr[2]);
				if(frontSessionExpire>0){
					map = new HashMap<String,Object>();
					map.put("isOk", true);
					map.put("msg", "本系统不允许重复登录，在其他终端登录的账号即将下线！！！");
					map.put("duplicate_flag", "Y");
				}
			}
		}
		return map ;
	}
	
	/**
	 * 记录登录信息
	 * @param userId 用户ID
	 * @param ip IP地址
	 * @param loginFlag 登录标记
	 * @param loginRemark 登录消息
	 */
	private void recordUserLoginInfo(String userId,String ip,boolean loginFlag,String loginRemark){
		// Writes one audit row per attempt; USER_ID is null for failures before the user lookup,
		// and the time is formatted to the second.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("ID", UuidUtils.getUuid());
		map.put("USER_ID", userId);
		map.put("LOGIN_FLAG", loginFlag?"Y":"N");
		map.put("LOGIN_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		map.put("LOGIN_IP", ip);
		map.put("LOGIN_REMARK", loginRemark);
		map.put("STATE", "Y");
		userDao.insertColumn("FW_USER_LOGIN_INFO", map);
	}
}
