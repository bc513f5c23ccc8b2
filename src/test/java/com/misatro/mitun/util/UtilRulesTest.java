/*
 * Pins down how the app's text checks, pinyin conversion and ordering, bd_encrypt/bd_decrypt
 * coordinate conversion, AES socket payloads and API URL building are expected to behave, with one
 * JUnit test per area. Each test feeds known-good input, near misses and null or empty input and
 * asserts the exact result, so the asserts record where each rule's edges lie. The AES test also
 * decrypts with a bare JCE Cipher, which fixes the wire format independently of AESUtil.
 */
package com.misatro.mitun.util;

import com.misatro.mitun.entity.Point;
import com.misatro.mitun.entity.SortModel;
import com.misatro.mitun.entity.Store;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** 校验规则、拼音排序、坐标转换、AES报文与接口地址 */
public class UtilRulesTest {

	@Test
	public void idCard() {
		assertTrue(CheckTextUtil.IDCardValidate("11010519491231002X"));
		// Lowercase x is accepted as the check character as well as X, and the 15-digit form of
		// the same number (no century, no check digit) also passes.
		assertTrue(CheckTextUtil.IDCardValidate("11010519491231002x"));
		assertTrue(CheckTextUtil.IDCardValidate("110105491231002"));
		assertFalse(CheckTextUtil.IDCardValidate("110105194912310021")); // 校验码错
		assertFalse(CheckTextUtil.IDCardValidate("11010519490230002X")); // 2月30日
		assertFalse(CheckTextUtil.IDCardValidate("99010519491231002X")); // 地区码
		assertFalse(CheckTextUtil.IDCardValidate("110105490230002")); // 15位，2月30日
		// Sixteen digits is neither the 15- nor the 18-digit length, and null must give false
		// rather than throw.
		assertFalse(CheckTextUtil.IDCardValidate("1101051949123100"));
		assertFalse(CheckTextUtil.IDCardValidate(null));
	}

	@Test
	public void bankCardMoneyNumberPassword() {
		// Both numbers satisfy the Luhn checksum; changing the final digit to 2 must be rejected,
		// as must a 12-digit number and a number with a space inside.
		assertTrue(CheckTextUtil.checkBankCard("4111111111111111"));
		assertTrue(CheckTextUtil.checkBankCard("378282246310005"));
		assertFalse(CheckTextUtil.checkBankCard("4111111111111112"));
		assertFalse(CheckTextUtil.checkBankCard("411111111111"));
		assertFalse(CheckTextUtil.checkBankCard("41111111 1111111"));

		for (String ok : new String[]{"0.01", "12", "12.5", "12.50"}) {
			assertTrue(ok, CheckTextUtil.checkMoney(ok));
		}
		// Zero amounts, more than two decimals, a sign, a bare leading or trailing point, a
		// leading zero and empty or null input all fail.
		for (String bad : new String[]{"0", "0.00", "12.345", "-1", ".5", "1.", "01", "", "abc", null}) {
			assertFalse(bad, CheckTextUtil.checkMoney(bad));
		}

		// Leading zeros are allowed here, unlike in checkMoney, while null, empty input, letters
		// and a minus sign are not.
		assertTrue(CheckTextUtil.checkNumber("0123"));
		assertFalse(CheckTextUtil.checkNumber(null));
		assertFalse(CheckTextUtil.checkNumber(""));
		assertFalse(CheckTextUtil.checkNumber("12a"));
		assertFalse(CheckTextUtil.checkNumber("-1"));

		// A six-character mix of letters and digits passes; five digits, seven digits and a
		// punctuation mark each fail.
		assertTrue(CheckTextUtil.checkPassword("abc123"));
		assertFalse(CheckTextUtil.checkPassword("12345"));
		assertFalse(CheckTextUtil.checkPassword("1234567"));
		assertFalse(CheckTextUtil.checkPassword("abc12!"));
	}

	@Test
	public void accountsAndText() {
		assertTrue(CheckTextUtil.checkPhone("13812345678"));
		assertFalse(CheckTextUtil.checkPhone("12812345678"));
		assertFalse(CheckTextUtil.checkPhone("1381234567"));
		// checkPhone rejects the +86 prefix, although checkPhoneOperator below accepts it even
		// with spaces.
		assertFalse(CheckTextUtil.checkPhone("+8613812345678"));
		assertTrue(CheckTextUtil.checkWXAccount("wx_user1"));
		// An account must not start with a digit, and abc is too short.
		assertFalse(CheckTextUtil.checkWXAccount("1abcdef"));
		assertFalse(CheckTextUtil.checkWXAccount("abc"));

		// The operator is picked from the number once the +86 prefix and the spaces are dropped; a
		// landline number gives an empty string rather than null.
		assertEquals("中国移动", CheckTextUtil.checkPhoneOperator("+86 138 1234 5678"));
		assertEquals("中国联通", CheckTextUtil.checkPhoneOperator("13012345678"));
		assertEquals("中国电信", CheckTextUtil.checkPhoneOperator("18912345678"));
		assertEquals("", CheckTextUtil.checkPhoneOperator("01012345678"));

		assertTrue(CheckTextUtil.checkUrl("https://a.example/page?id=1"));
		assertFalse(CheckTextUtil.checkUrl("ftp://a.example/x"));
		assertFalse(CheckTextUtil.checkUrl(null));
		assertTrue(CheckTextUtil.checkUrlForJpg("http://a.example/x_640x240.jpg"));
		assertFalse(CheckTextUtil.checkUrlForJpg("http://a.example/page"));

		// The escape pair is one supplementary-plane emoji, which must be detected, while CJK text
		// and ASCII alone are not.
		assertTrue(CheckTextUtil.containsEmoji("你好\uD83D\uDE00"));
		assertFalse(CheckTextUtil.containsEmoji("你好abc"));

		// Below 1000 metres the text stays in whole metres; 1234 becomes 1.2km with one decimal.
		assertEquals("999m", CheckTextUtil.getDistance(999));
		assertEquals("1.2km", CheckTextUtil.getDistance(1234));
		// MatchLength keeps the first n characters and appends ... only when the text is longer
		// than n.
		assertEquals("一二三...", CheckTextUtil.MatchLength("一二三四五", 3));
		assertEquals("abc", CheckTextUtil.MatchLength("abc", 5));
		assertEquals("", CheckTextUtil.checkReplace(null));
		// In double, 0.29 * 100 is 28.999999999999996 and 0.7 * 3 is 2.0999999999999996, so the
		// expected 29.00 and 2.10 show that moneyFormat rounds rather than truncates.
		assertEquals("29.00", TextFormatUtil.moneyFormat(0.29 * 100));
		assertEquals("2.10", TextFormatUtil.moneyFormat(0.7 * 3));
	}

	@Test
	public void pinyinOrdering() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("beijing", parser.getSelling("北京"));
		// Characters without pinyin, here || and digits, pass through unchanged, so a name||phone
		// string keeps its separator.
		assertEquals("zhangsan||138", parser.getSelling("张三||138"));
		assertEquals("Z", CheckTextUtil.getSortKey("张三"));
		assertEquals("A", CheckTextUtil.getSortKey("abc"));
		assertEquals("#", CheckTextUtil.getSortKey(""));

		List<SortModel> list = new ArrayList<SortModel>();
		for (String name : new String[]{"上海", "123", "北京", "广州", "保定"}) {
			SortModel m = new SortModel();
			m.setName(name);
			// For 123 the first character is 1, which fails [A-Z], so that name goes to #.
			String letter = parser.getSelling(name).substring(0, 1).toUpperCase();
			m.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
			list.add(m);
		}
		// Collections.sort is stable, so 北京 and 保定, both under B, keep their insertion order in
		// the expected list; # must sort after every letter.
		Collections.sort(list, new PinyinComparator());
		List<String> names = new ArrayList<String>();
		for (SortModel m : list) {
			names.add(m.getName());
		}
		assertEquals(Arrays.asList("北京", "保定", "广州", "上海", "123"), names);
	}

	@Test
	public void baiduCoordinatesRoundTrip() {
		// The forward conversion shifts latitude by about 0.006 and longitude by about 0.0065
		// degrees; decrypting that result must give back the start point within 1e-5.
		Point bd = LocationUtil.bd_encrypt(39.915, 116.404);
		assertEquals(39.915 + 0.006, bd.getLatitude(), 0.001);
		assertEquals(116.404 + 0.0065, bd.getLongitude(), 0.001);
		Point back = LocationUtil.bd_decrypt(bd.getLatitude(), bd.getLongitude());
		assertEquals(39.915, back.getLatitude(), 1e-5);
		assertEquals(116.404, back.getLongitude(), 1e-5);

		Store store = new Store();
		// Ypoint carries the latitude and Xpoint the longitude; the Store overload converts these
		// strings in place.
		store.setYpoint(String.valueOf(bd.getLatitude()));
		store.setXpoint(String.valueOf(bd.getLongitude()));
		LocationUtil.bd_decrypt(store);
		assertEquals(39.915, Double.parseDouble(store.getYpoint()), 1e-5);
		assertEquals(116.404, Double.parseDouble(store.getXpoint()), 1e-5);
		// An empty or 0 coordinate must be left exactly as it was.
		store.setYpoint("");
		store.setXpoint("0");
		LocationUtil.bd_decrypt(store);
		assertEquals("", store.getYpoint());
		assertEquals("0", store.getXpoint());
	}

	@Test
	public void aesSocketLine() throws Exception {
		// The key is the 16-character string 0000000000001234, which is 16 bytes in UTF-8 and so
		// an AES-128 key.
		String key = String.format("%016d", 1234);
		String json = "{\"user_type\":\"queryUserRandomRate\",\"text\":\"返现红包\"}";
		String line = key + AESUtil.encrypt(json, key);
		// The ciphertext must hold no line break, so the key plus the ciphertext travel as a
		// single line.
		assertFalse(line.contains("\n") || line.contains("\r"));

		// 服务端：前16位是key，其余是密文
		String k = line.substring(0, 16), cipher = line.substring(16);
		assertEquals(json, AESUtil.decrypt(cipher, k));
		// decrypt must tolerate CR and LF characters inserted into the Base64 text.
		assertEquals(json, AESUtil.decrypt(cipher.substring(0, 10) + "\r\n" + cipher.substring(10) + "\n", k));
		// Decrypting with a plain JCE cipher fixes the format: AES/ECB/PKCS5Padding, the key's
		// UTF-8 bytes and standard Base64 text.
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k.getBytes("UTF-8"), "AES"));
		assertEquals(json, new String(c.doFinal(Base64.getDecoder().decode(cipher)), "UTF-8"));

		// A key that differs in one character must not recover the text; a null result would also
		// satisfy this assert.
		assertNotEquals(json, AESUtil.decrypt(cipher, "00000000000C1234"));
		// Undecodable input and a key that is not 16 bytes give null instead of throwing.
		assertNull(AESUtil.decrypt("not base64!", key));
		assertNull(AESUtil.encrypt(json, "short"));
	}

	@Test
	public void apiUrl() {
		// Without parameters only the act query is appended; the LinkedHashMap fixes the parameter
		// order, and values are appended as given, with no further encoding of + or %.
		assertEquals(HttpConnUtil.BASE_URL + "?act=login", HttpConnUtil.getUrl("login", null));
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("email", "13812345678");
		params.put("keyword", "a+b%E5%8C%97");
		assertEquals(HttpConnUtil.BASE_URL + "?act=merchantlist&email=13812345678&keyword=a+b%E5%8C%97",
				HttpConnUtil.getUrl("merchantlist", params));
	}
}
