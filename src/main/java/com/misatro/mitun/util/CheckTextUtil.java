/*
 * Static checks for user input, from ID and bank card numbers to money, phone, password and URL
 * formats, plus small text formatters for lists. Every method that takes a String handles null,
 * except containsEmoji, which throws.
 */
package com.misatro.mitun.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 输入校验与文本格式化 */
public class CheckTextUtil {
	/**
	 * Two-digit codes joined by commas; since every code has two digits, a two-digit string is
	 * found only when it is one of the codes.
	 */
	private static final String ID_AREAS = "11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91";
	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

	/** 身份证号：15位或18位，地区码、出生日期有效，18位校验码正确 */
	public static boolean IDCardValidate(String id) {
		String birth;
		if (id == null) {
			return false;
		} else if (id.matches("\\d{15}")) {
			// A 15-digit number holds a six-digit yyMMdd birth date, e.g. 850101 becomes 19850101.
			birth = "19" + id.substring(6, 12);
		} else if (id.matches("\\d{17}[\\dXx]")) {
			birth = id.substring(6, 14);
		} else {
			return false;
		}
		if (!ID_AREAS.contains(id.substring(0, 2)) || !isPastDate(birth)) {
			return false;
		}
		if (id.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		// The weighted sum mod 11 picks the check char, e.g. a sum of 189 leaves 2, so the last
		// char must be X or x.
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	private static boolean isPastDate(String yyyyMMdd) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		sdf.setLenient(false);
		try {
			// Strict parsing rejects dates such as 19850230; the string compare rejects years
			// before 1900, since "18991231" sorts below "1900"; future dates fail.
			return yyyyMMdd.compareTo("1900") >= 0 && !sdf.parse(yyyyMMdd).after(new Date());
		} catch (ParseException e) {
			return false;
		}
	}

	/** 超过max个字符时截断并加"..." */
	public static String MatchLength(String s, int max) {
		if (s == null) {
			return "";
		}
		// E.g. ("abcdef", 4) gives "abcd...", so the result can be max + 3 chars long.
		return s.length() > max ? s.substring(0, max) + "..." : s;
	}

	/** 银行卡号：15-19位数字，Luhn校验 */
	public static boolean checkBankCard(String card) {
		if (card == null || !card.matches("\\d{15,19}")) {
			return false;
		}
		int sum = 0;
		// Luhn: from the rightmost digit, every second digit is doubled and 9 is taken off any
		// result over 9, e.g. 8 becomes 7.
		for (int i = card.length() - 1, n = 0; i >= 0; i--, n++) {
			int d = card.charAt(i) - '0';
			if (n % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/** 金额：最多两位小数且大于0 */
	public static boolean checkMoney(String money) {
		// "0.5" passes; "0.00" passes the pattern but fails the > 0 test; "01" and "1." fail the
		// pattern.
		return money != null && money.matches("(0|[1-9]\\d*)(\\.\\d{1,2})?") && Double.parseDouble(money) > 0;
	}

	/** 纯数字，null为false */
	public static boolean checkNumber(String s) {
		return s != null && s.matches("\\d+");
	}

	/** 密码：6位字母或数字 */
	public static boolean checkPassword(String pwd) {
		return pwd != null && pwd.matches("[A-Za-z0-9]{6}");
	}

	/** 大陆11位手机号 */
	public static boolean checkPhone(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** 微信号：字母开头，6-20位字母、数字、下划线或减号 */
	public static boolean checkWXAccount(String account) {
		return account != null && account.matches("[A-Za-z][A-Za-z0-9_-]{5,19}");
	}

	/** 手机号所属运营商，非手机号为"" */
	public static String checkPhoneOperator(String number) {
		String n = number == null ? "" : number.replaceAll("\\D", "");
		// Non-digits are stripped first, so a "+86 " prefix with dashes leaves 13 digits starting
		// with 86, which are cut to 11. The patterns are tried in order.
		if (n.length() == 13 && n.startsWith("86")) {
			n = n.substring(2);
		}
		if (n.matches("1(3[4-9]|4[78]|5[0-27-9]|65|7[28]|8[2-478]|9[578])\\d{8}")) {
			return "中国移动";
		} else if (n.matches("1(3[0-2]|4[56]|5[56]|6[67]|7[156]|8[56]|96)\\d{8}")) {
			return "中国联通";
		} else if (n.matches("1(33|49|53|62|7[347]|8[019]|9[0139])\\d{8}")) {
			return "中国电信";
		}
		return "";
	}

	/** 整理说说内容：null为""，还原HTML转义字符 */
	public static String checkReplace(String s) {
		if (s == null) {
			return "";
		}
		// &amp; goes last, so only one level is undone: "&amp;lt;" becomes "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&nbsp;", " ").replace("&amp;", "&");
	}

	/** http/https链接 */
	public static boolean checkUrl(String url) {
		return url != null && url.matches("(?i)https?://\\S+");
	}

	/** 图片链接(jpg/jpeg/png/gif) */
	public static boolean checkUrlForJpg(String url) {
		// The extension must end the string, so a URL with a query after .png fails.
		return url != null && url.matches("(?i)https?://\\S+\\.(jpe?g|png|gif)");
	}

	/** 是否含Emoji表情 */
	public static boolean containsEmoji(String s) {
		// Steps by code point, so a surrogate pair is tested as one character.
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			if ((cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF)
					|| cp == 0xFE0F || cp == 0x200D) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	/** 距离(米)：不足1000为"800m"，否则"1.2km" */
	public static String getDistance(int metres) {
		// E.g. 999 gives "999m" and 1234 gives "1.2km".
		return metres < 1000 ? metres + "m" : String.format(Locale.US, "%.1fkm", metres / 1000.0);
	}

	public static String getDistanceUser(double metres) {
		// The cast truncates, so 999.9 shows as "999m".
		return getDistance((int) metres);
	}

	/** 联系人排序键的首字母(大写)，汉字取拼音首字母，空为"#" */
	public static String getSortKey(String sortKey) {
		if (sortKey == null || sortKey.length() == 0) {
			return "#";
		}
		// Only the first char is converted, and the first letter of its pinyin is uppercased: "北京"
		// gives "B", while "1" stays "1", not "#".
		return CharacterParser.getInstance().getSelling(sortKey.substring(0, 1)).substring(0, 1).toUpperCase(Locale.ENGLISH);
	}
}
