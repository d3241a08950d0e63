/*
 * Increments the FW_SEQUENCE row named seqName and returns its new value as a string, with both
 * steps inside one connection callback.
 */
package com.tf.quickdev.component.seq;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.annotation.Resource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 保存在数据库表FW_SEQUENCE中的命名序列
 */
public class DatabaseAutoIncreaseSequenceGenerator {

	@Resource
	private JdbcTemplate jdbcTemplate;

	/**
	 * @param seqName 序列名称
	 * @return 序列的下一个值
	 */
	public String generateNextSequence(String seqName) {
		// 同一连接内自增并取回新值
		return jdbcTemplate.execute((ConnectionCallback<String>) con -> {
			// last_insert_id(expr) also remembers the value per connection, so the select below
			// must run on this same connection.
			try (PreparedStatement ps = con.prepareStatement("update FW_SEQUENCE set current_value=last_insert_id(current_value+1) where seq_name=?")) {
				ps.setString(1, seqName);
				// A name with no matching row fails here rather than returning an old id.
				if (ps.executeUpdate() != 1) {
					throw new IllegalArgumentException("Unknown sequence: " + seqName);
				}
			}
			try (PreparedStatement ps = con.prepareStatement("select last_insert_id()"); ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		});
	}
}
