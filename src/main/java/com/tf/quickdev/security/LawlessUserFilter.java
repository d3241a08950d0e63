/*
 * Blocks requests whose HTTP session carries no "user_id" attribute, apart from URLs on a
 * configurable open list. init can override both the open list and the login page address from
 * init parameters. doFilter checks the open list first and then the session. When no user id is
 * found, it invalidates that session and answers 401.
 */
package com.tf.quickdev.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 过滤未登录用户的系统操作. <br>
 * <p/>
 * 原理: 从session中获取用户ID, <br>
 * 没有该key，就认定未登录，没有访问
 *
 */
public class LawlessUserFilter implements Filter {

    /**
     * 无需登录就能访问的URL
     */
    private String[] openingUrlArr = new String[] {
            "Login.do"//登录请求，此时用户还没有登陆
    };

    /**
     * 登录界面地址
     */
    private String loginUrl = "relogin.jsp";

    private final static Log log = LogFactory.getLog(LawlessUserFilter.class);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        if (null != filterConfig.getInitParameter("openingUrls")) {
            // The value is split on semicolons and replaces the default "Login.do" entry rather
            // than extending it.
            openingUrlArr = filterConfig.getInitParameter("openingUrls").split(";");
        }
        if (null != filterConfig.getInitParameter("loginUrl")) {
            loginUrl = filterConfig.getInitParameter("loginUrl");
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // The X-Requested-With header is only logged at info level; it does not change how the
        // request is handled.
        String ajaxInd = ((HttpServletRequest)request).getHeader("X-Requested-With");
        log.info(ajaxInd);

        // 判断是否是要免过滤的URL
        String reqUrl =  getRequestPath((HttpServletRequest)request);
        for (String openUrl: openingUrlArr) {
            if (reqUrl.endsWith("/" + openUrl)) {
                chain.doFilter(request, response);
                return;
            }
        }
        // try to get session
        HttpSession session = ((HttpServletRequest) request).getSession();
        if (session != null) {
            // The attribute is cast to String, so a non-String value stored under "user_id" throws
            // ClassCastException here.
            String userId = (String) session.getAttribute("user_id");
            if (userId != null) {
                chain.doFilter(request, response);
                return;
            } else {
                // Drops the session that lacks a user id; the 401 below is then sent whether or
                // not a session existed.
                session.invalidate();
            }
        }

       ((HttpServletResponse)response).sendError(HttpServletResponse.SC_UNAUTHORIZED, new String("Session已经无效，请重新登录！".getBytes("gbk"), "ISO8859_1"));
    }

    @Override
    public void destroy() {
    }

    /**
     * Context path, servlet path and path info are joined, and null parts are skipped. Context
     * "/app" and servlet "/Login.do" with no path info give "/app/Login.do", which the default
     * open list accepts.
     */
    private static String getRequestPath(HttpServletRequest request) {
        StringBuilder path = new StringBuilder();
        if (request.getContextPath() != null) {
            path.append(request.getContextPath());
        }
        if (request.getServletPath() != null) {
            path.append(request.getServletPath());
        }
        if (request.getPathInfo() != null) {
            path.append(request.getPathInfo());
        }
        return path.toString();
    }

}
