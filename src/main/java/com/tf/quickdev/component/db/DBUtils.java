/*
 * Runs a named-parameter SQL query and returns each row as a Map from column name to value; no
 * rows give an empty list.
 */
package com.tf.quickdev.component.db;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * 数据库查询工具
 */
public class DBUtils {

	/**
	 * @return 查询结果，每行一个Map
	 */
	public static List search(NamedParameterJdbcTemplate namedParaJdbcTemplate, String sql, Map params) {
		return namedParaJdbcTemplate.queryForList(sql, params);
	}
}
