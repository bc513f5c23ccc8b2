/*
 * Encrypts and decrypts text with AES, passing text as UTF-8 and ciphertext as Base64. Both
 * methods build a new Cipher on each call and return null on any failure.
 */
package com.misatro.mitun.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Socket报文加解密：AES/ECB/PKCS5Padding，key为16位字符(AES-128)，密文为单行Base64
 */
public class AESUtil {

	/** 加密，失败返回null */
	public static String encrypt(String plain, String key) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 解密，忽略空白字符，失败返回null */
	public static String decrypt(String cipher, String key) {
		try {
			byte[] data = Base64.decode(cipher.replaceAll("\\s", ""), Base64.DEFAULT);
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is used as its UTF-8 bytes, so it must come to 16, 24 or 32 bytes; any other
		// length throws, and the caller gets null.
		c.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return c;
	}
}
