/*
 * Stand-in for the imaging engine's string escaping (com.telvefen.core): an
 * escaped value holds no comma, '|', ';', '%' or control character, so escaped
 * values can be joined with those separators; unEscape reverses it.
 */
package com.telvefen.core;

public abstract class PxEscStrUtils {
	private static final String strSpecial = ",|;%";

	public static String escape(String str) {
		if (str == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < 0x20 || c == 0x7f || strSpecial.indexOf(c) >= 0) {
				sb.append('%').append(Character.forDigit(c >> 4 & 0xf, 16)).append(Character.forDigit(c & 0xf, 16));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unEscape(String str) {
		if (str == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '%' && i + 2 < str.length()) {
				sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
