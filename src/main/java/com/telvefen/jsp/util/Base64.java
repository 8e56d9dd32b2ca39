package com.telvefen.jsp.util;

public abstract class Base64 {
	public static byte[] decode(String strData) {
		return java.util.Base64.getMimeDecoder().decode(strData);
	}
}
