/*
 * Returns a random UUID with its four hyphens stripped, leaving 32 hex characters.
 */
package com.tf.common.util.uuid;

import java.util.UUID;

/**
 * 唯一ID生成
 */
public class UuidUtils {

	/**
	 * @return 新的32位唯一ID
	 */
	public static String getUuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
