/*
 * Hashes the UTF-8 bytes of a string with MD5 and returns 32 lowercase hex characters, two per
 * digest byte. A null string throws.
 */
package com.misatro.mitun.util;

import java.security.MessageDigest;

public class MD5Utils {

	/** UTF-8字符串的MD5，32位小写十六进制 */
	public static String strToMD5(String str) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
