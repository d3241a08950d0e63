/*
 * Hashes the UTF-8 bytes of text with MD5 and writes the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.tf.common.util.safeguard;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5加密（用于密码）
 */
public class MD5Protecter {

	/**
	 * @return 文本的MD5值，32位小写十六进制
	 */
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder strb = new StringBuilder();
			for (byte b : digest) {
				// %02x prints a byte unsigned and zero-padded: byte 0x0a gives "0a" and byte -1
				// gives "ff".
				strb.append(String.format("%02x", b));
			}
			return strb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
