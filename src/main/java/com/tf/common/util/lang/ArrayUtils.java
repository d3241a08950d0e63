/*
 * Concatenates two string arrays into a new array holding the first array's items followed by the
 * second's.
 */
package com.tf.common.util.lang;

/**
 * 数组工具类
 */
public class ArrayUtils {

	/**
	 * 合并两个数组，第一个数组在前
	 */
	public static String[] combine(String[] firstArr, String[] secondArr) {
		String[] result = new String[firstArr.length + secondArr.length];
		System.arraycopy(firstArr, 0, result, 0, firstArr.length);
		System.arraycopy(secondArr, 0, result, firstArr.length, secondArr.length);
		return result;
	}
}
