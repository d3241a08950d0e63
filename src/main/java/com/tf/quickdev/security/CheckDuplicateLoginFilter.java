/*
 * Rejects requests from a session whose user has since logged in elsewhere, so each account keeps
 * one active session. init may replace the exempt URL list and fetches the RedisTemplate bean from
 * the web application context. doFilter lets exempt URLs through and otherwise hands off to
 * compareTokenInRedis. That method reads the user's token from Redis and compares its third
 * underscore-separated part with the current session id. Requests pass when no user id or token is
 * present, and a mismatch ends the request with a 406 error instead of continuing the chain.
 */
package com.tf.quickdev.security;

import com.tf.common.util.lang.StringUtils;
import com.tf.common.util.redis.RedisUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * 判断用户没有在其他浏览器登录，用户token唯一
 */
public class CheckDuplicateLoginFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(CheckDuplicateLoginFilter.class);

    /**
     * 无需登录就能访问的URL
     */
    private String[] openingUrlArr = new String[]{
            "UserLogin.ajax"//登录请求，此时用户还没有登陆
    };

    /**
     * Filled by Spring when the filter is a managed bean; otherwise init looks it up by the bean
     * name "redisTemplate".
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (null != filterConfig.getInitParameter("openingUrls")) {
            // The semicolon-separated init parameter replaces the default list entirely rather
            // than adding to it; "a;b" gives the two entries "a" and "b".
            openingUrlArr = filterConfig.getInitParameter("openingUrls").split(";");
        }
        ServletContext sc = filterConfig.getServletContext();
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(sc);
        if (ctx != null && ctx.getBean("redisTemplate") != null && redisTemplate == null) {
            this.redisTemplate = (RedisTemplate<String, Object>) ctx.getBean("redisTemplate");
        }


    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String completeUrl = getRequestPath(request);
        // 判断是否是要免过滤的URL
        for (String openUrl : openingUrlArr) {
            // Matching on a leading slash plus the name means "/app/UserLogin.ajax" passes but
            // "/app/XUserLogin.ajax" does not.
            if (completeUrl.endsWith("/" + openUrl)) {
                chain.doFilter(request, response);
                return;
            }
        }
        compareTokenInRedis(request, response, chain);
    }

    public void destroy() {
    }

    /**
     * Joins context path, servlet path and path info in that order, passing each part through
     * null2Str before appending.
     */
    private static String getRequestPath(HttpServletRequest request) {
        StringBuilder path = new StringBuilder();
        path.append(StringUtils.null2Str(request.getContextPath()));
        path.append(StringUtils.null2Str(request.getServletPath()));
        path.append(StringUtils.null2Str(request.getPathInfo()));
        return path.toString();
    }

    private void compareTokenInRedis(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpSession session = request.getSession();
        String userId = StringUtils.null2Str(session.getAttribute("user_id"));
        // The Redis key is built from "userToken:" plus the session's user id, so a request
        // without a user id still performs a lookup before the pass-through check below.
        String userToken = StringUtils.null2Str(redisTemplate.opsForValue().get(RedisUtil.makeKeyWithOutVersionAndModuleInfo("userToken:" + userId)));

        if (session == null || userId.equals("") || "".equals(userToken.trim())){
            chain.doFilter(request, response);
            return;
        }

        /*
        * redis中的令牌组成 login_date_sessionId
        * */
        String sessionId = session.getId();
        // The token layout is login_date_sessionId, so index 2 holds the session id; for a stored
        // "x_y_ABC" the request passes only when the session id is "ABC".
        String [] userTokens = userToken.split("_");
        if (sessionId.equals(userTokens[2])) {
            chain.doFilter(request, response);
            return;

        }

        String errorInfo = "当前账号在其他终端登录,您已处于下线状态，无法操作！";
        if (log.isInfoEnabled()) {
            log.info(errorInfo);
        }
        // The chain is not called here, so the request never reaches its target; the client gets
        // status 406 with the message as the error text.
        response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, errorInfo);
    }

}
