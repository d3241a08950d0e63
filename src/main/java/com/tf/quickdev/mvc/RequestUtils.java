/*
 * Request helpers for the dispatch key, the client address and full-width to half-width
 * conversion.
 */
package com.tf.quickdev.mvc;

import com.tf.common.util.lang.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求相关的工具
 */
public class RequestUtils {

	/**
	 * @return 不含上下文路径的请求路径（servlet path + path info），与权限表中url的形式相同
	 */
	public static String getRequestCommand(HttpServletRequest request) {
		// Either part may be null, so null2Str keeps "null" out of the key.
		return StringUtils.null2Str(request.getServletPath()) + StringUtils.null2Str(request.getPathInfo());
	}

	public static String getClientIp(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * 全角字符转为半角
	 */
	public static String convertHalfAngle(String str) {
		char[] chars = str.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\u3000') {
				chars[i] = ' ';
			} else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
				// Full-width U+FF01..U+FF5E sit 0xFEE0 above ASCII 0x21..0x7E: U+FF21 minus 0xFEE0
				// is 0x41, 'A'.
				chars[i] = (char) (chars[i] - 0xFEE0);
			}
		}
		return new String(chars);
	}
}
