/*
 * Builds Redis keys from a prefix, version and module read once from classpath
 * application.properties, each falling back to "" when absent. It also takes a job lock that only
 * the first caller within 60 seconds obtains.
 */
package com.tf.common.util.redis;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis的key生成及任务锁.
 * <p/>
 * 前缀、版本、模块取自classpath中application.properties的
 * com.tf.redis.prefix、com.tf.redis.version、com.tf.redis.module
 */
public class RedisUtil {

	//任务锁的有效秒数，过期后再次启动时任务可以再次执行
	private static final long JOB_LOCK_SECONDS = 60;

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = RedisUtil.class.getClassLoader().getResourceAsStream("application.properties")) {
			if (in != null) {
				settings.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * These initialisers run after the static block only because they come later in the file;
	 * placed above it they would read an empty Properties.
	 */
	private static final String prefix = settings.getProperty("com.tf.redis.prefix", "");
	private static final String version = settings.getProperty("com.tf.redis.version", "");
	private static final String module = settings.getProperty("com.tf.redis.module", "");

	/**
	 * @return 前缀:版本:模块:name
	 */
	public static String makeKey(String name) {
		// E.g. with prefix tf, version 1 and module sec, makeKey("lock") gives tf:1:sec:lock.
		return prefix + ":" + version + ":" + module + ":" + name;
	}

	/**
	 * @return 前缀:版本:name
	 */
	public static String makeKeyWithOutModuleInfo(String name) {
		return prefix + ":" + version + ":" + name;
	}

	/**
	 * 主工程与各微模块共用的key
	 * @return 前缀:name
	 */
	public static String makeKeyWithOutVersionAndModuleInfo(String name) {
		return prefix + ":" + name;
	}

	/**
	 * 只有首先设置该key的调用者可以执行任务
	 * @return 取得任务锁时为true
	 */
	public static boolean canJobRun(RedisTemplate redisTemplate, String key) {
		// The key is not deleted here and only expires; a null result from setIfAbsent counts as
		// not acquired.
		return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, "1", JOB_LOCK_SECONDS, TimeUnit.SECONDS));
	}
}
