/*
 * Hashes text with SHA-1 and formats the digest as hex.
 */
package com.example.timemarket.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 加密
 */
public class SecurityUtil {

	/**
	 * UTF-8 文本的 SHA1，40 位小写十六进制
	 */
	public static String SHA1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255
				// and prints as ff, so each of the 20 bytes gives exactly two digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
