/*
 * Maps each row to its first column as a string, so a query yields a List<String>; SQL NULL gives
 * null.
 */
package com.tf.quickdev.ext.spring.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * 取每行第一列的字符串
 */
public class ListOfOneStringFieldRowMapper implements RowMapper<String> {

	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		return rs.getString(1);
	}
}
