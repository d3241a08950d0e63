package com.tf.quickdev.security;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The project's own Spring configuration, with a user's choice of class for one bean, as a user
 * would select it in applicationContext.xml.
 */
public class ConfiguredContext {

	public static GenericXmlApplicationContext select(String beanName, Class beanClass) {
		GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		ctx.load("classpath:applicationContext.xml");
		ctx.getBeanDefinition(beanName).setBeanClassName(beanClass.getName());
		ctx.refresh();
		return ctx;
	}

	/** Inserts an active role and a user holding it, and empties Redis so that the next init loads them. */
	public static void createRoleAndUser(GenericXmlApplicationContext ctx, String roleId, String userId) {
		JdbcTemplate jdbc = ctx.getBean(JdbcTemplate.class);
		jdbc.update("insert into FW_ROLE (id,name,state) values (?,?,'Y')", roleId, roleId);
		jdbc.update("insert into FW_ROLE_USER (user_id,role_id) values (?,?)", userId, roleId);
		try (RedisConnection connection = ctx.getBean(RedisTemplate.class).getConnectionFactory().getConnection()) {
			connection.flushAll();
		}
	}
}
