/*
 * Decides for each clause whether to keep it by testing every :name in it with StringUtils.isEmpty
 * against the map. It then rewrites quoted parameters and joins the kept clauses with and, under a
 * where or and prefix.
 */
package com.tf.quickdev.ext.spring.jdbc;

import com.tf.common.util.lang.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按参数取用条件子句：只保留所含命名参数在参数Map中都有非空值的子句.
 * <p/>
 * 引号中的命名参数（如 '%:name%'）改写为 concat('%', :name, '%')，值始终以参数绑定
 */
public class Condition {

	private static final Pattern PARAM = Pattern.compile(":(\\w+)");
	private static final Pattern QUOTED_PARAM = Pattern.compile("'([^']*?):(\\w+)([^']*)'");

	private final List<String> clauseList = new ArrayList<String>();

	public Condition(ConditionDef conditionDef, Map paramMap) {
		for (Object[] def : conditionDef.getDefArr()) {
			String clause = (String) def[0];
			Matcher matcher = PARAM.matcher(clause);
			boolean isUsed = true;
			while (matcher.find()) {
				// E.g. with {name=x}, "name like '%:name%'" is kept and "age = :age" is dropped; a
				// clause with no :name is always kept.
				isUsed = isUsed && !StringUtils.isEmpty(paramMap.get(matcher.group(1)));
			}
			if (isUsed) {
				// E.g. '%:name%' becomes concat('%', :name, '%'), so the value stays a bound
				// parameter.
				clauseList.add(QUOTED_PARAM.matcher(clause).replaceAll("concat('$1', :$2, '$3')"));
			}
		}
	}

	private String join(String startStr) {
		return clauseList.isEmpty() ? "" : startStr + String.join(" and ", clauseList);
	}

	/**
	 * @return " where a and b"，无条件时为空串
	 */
	public String getConditionClauseWithWhere() {
		return join(" where ");
	}

	/**
	 * @return " and a and b"，无条件时为空串
	 */
	public String getConditionClauseWithStartRelateOperatorIfNeeded() {
		return join(" and ");
	}
}
