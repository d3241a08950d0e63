/*
 * HashMap of names to values that handlers return for JSON output; add and addAll only call put
 * and putAll.
 */
package com.tf.quickdev.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * 处理方法以JSON应答的数据
 */
public class Data extends HashMap<String, Object> {

	public Data() {
	}

	public Data(Map map) {
		addAll(map);
	}

	/**
	 * @param keyAndValues 依次成对排列的key和value
	 */
	public Data(Object... keyAndValues) {
		// Pairs are read in order, e.g. Data("id", 1, "ok", true); an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyAndValues.length; i += 2) {
			add((String) keyAndValues[i], keyAndValues[i + 1]);
		}
	}

	public void add(String key, Object value) {
		put(key, value);
	}

	public void addAll(Map map) {
		putAll(map);
	}
}
