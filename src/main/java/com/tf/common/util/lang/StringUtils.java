/*
 * Null-tolerant string helpers in which null counts as the empty string.
 */
package com.tf.common.util.lang;

import java.util.Collection;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * 对象转字符串，null转为空串
	 */
	public static String null2Str(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 判断对象是否为null或空串
	 */
	public static boolean isEmpty(Object obj) {
		return null2Str(obj).isEmpty();
	}

	/**
	 * 把集合中的各项以逗号连接，集合为null或空时返回空串
	 */
	public static String makeCommaStr(Collection collection) {
		StringBuilder strb = new StringBuilder();
		if (collection != null) {
			for (Object item : collection) {
				// The check uses the builder's length, so a leading item that prints as empty gets
				// no comma after it: ["", b] gives "b".
				if (strb.length() > 0) {
					strb.append(",");
				}
				strb.append(item);
			}
		}
		return strb.toString();
	}
}
