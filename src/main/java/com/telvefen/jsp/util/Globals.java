/*
 * Static helpers and attribute, init-parameter and page-name constants shared by the JSP tags. The
 * helpers cover colour strings, deflate and base64 round trips, properties loading, reading files
 * and URLs, splitting and joining strings, XML escaping and a short base-36 hash. The class is
 * abstract and holds no state, so every member is used statically. UserTag, for one, keys the
 * session's SessionContext on strUserContextPropName and redirects to strLoginPage.
 */
package com.telvefen.jsp.util;

import Acme.Crypto.ShaHash;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletContext;

public abstract class Globals {
	public static final String strSMTPAccountPropName   = "com.telvefen.jsp.SMTPAccountName";
	public static final String strSMTPHostPropName      = "com.telvefen.jsp.SMTPHostName";
	public static final String strPartnerPropName       = "com.telvefen.jsp.PartnerCode";
	public static final String strControlPropsName      = "com.telvefen.jsp.ClientControlProperties";
	public static final String strDataSourcePropName    = "com.telvefen.jsp.DataSourceName";
	public static final String strDBDriverClassPropName = "com.telvefen.jsp.DBDriverName";
	public static final String strDBConnectionPropName  = "com.telvefen.jsp.DBConnectionString";
	public static final String strDBUserPropName        = "com.telvefen.jsp.DBUser";
	public static final String strDBPasswordPropName    = "com.telvefen.jsp.DBPassword";
	public static final String strBaseUrlPropName       = "com.telvefen.jsp.UserBaseUrl";
	public static final String strBaseDirPropName       = "com.telvefen.jsp.UserBaseDir";
	public static final String strUploadInfoPropName    = "com.telvefen.jsp.UploadInfo";
	public static final String strUserContextPropName   = "com.telvefen.jsp.UserContext";
	public static final String strErrorObjectPropName   = "com.telvefen.jsp.ErrorObj";
	public static final String strLoginPage             = "Login.jsp";
	public static final String strErrorPage             = "Error.jsp";
	public static final String strHomePage              = "UserHome.jsp";
	public static final String strContextAttrName       = "com.telvefen.jsp.BookDesignContext";
	public static final String strControlsDirName       = "WEB-INF/controls";

	/**
	 * Example: num -1 reads as 4294967295, and mod 36 gives 3.
	 */
	private static int unsigned_mod(int num, int denom) {
		// Treat num as an unsigned 32-bit value by widening it to a long
		long n = num & 0xFFFFFFFFL;
		long q = n / denom;
		return (int)(n - (q * denom));
	}
	/**
	 * Divides with the same unsigned reading of num; for any denom above 1 the quotient fits back
	 * into an int.
	 */
	private static int unsigned_div(int num, int denom) {
		long n = num & 0x0FFFFFFFFL;
		return (int)(n / denom);
	}
	/**
	 * A null side counts as absent, so no delimiter is added: (null, "b", ",") gives "b", and two
	 * nulls give null.
	 */
	public static String concatDelim(String s1, String s2, String d) {
		if (s1==null) return s2;
		if (s2==null) return s1;
		return (s1 + d + s2);
	}
	/**
	 * Builds RRGGBB in lowercase hex, left-padding each component to two digits: Color(10, 255, 0)
	 * gives "0aff00".
	 */
	public static String getColorString(Color theColor) {
		if (theColor==null) return null;
		String strComponent;
		for (strComponent = Integer.toHexString(theColor.getRed()); strComponent.length() < 2; strComponent = "0" + strComponent);
		String strColor = strComponent;
		for (strComponent = Integer.toHexString(theColor.getGreen()); strComponent.length() < 2; strComponent = "0" + strComponent);
		strColor += strComponent;
		for (strComponent = Integer.toHexString(theColor.getBlue()); strComponent.length() < 2; strComponent = "0" + strComponent);
		strColor += strComponent;
		return strColor;
	}
	/**
	 * Deflates the string's bytes in the platform default charset; finish() writes the last
	 * compressed block before the buffer is read.
	 */
	public static byte[] zipEncode(String strPlain) throws IOException {
		byte[] abyPlain = strPlain.getBytes();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(bos);
		dos.write(abyPlain);
		dos.finish();
		dos.close();
		return bos.toByteArray();
	}
	/**
	 * Reads six hex digits as RGB. With exactly eight characters the first two are skipped, so
	 * "336699" and "FF336699" both give (51, 102, 153). Shorter or non-hex input returns null, and
	 * for any other length only the first six characters count.
	 */
	public static Color getColor(String strColorRef) {
		Color cColor = null;
		if (strColorRef == null || strColorRef.compareTo("") == 0) {
			return null;
		}
		try {
			int d = 0;
			if (strColorRef.length() == 8) d = 2;
			int r = Integer.parseInt(strColorRef.substring(d, d+2), 16);
			int g = Integer.parseInt(strColorRef.substring(d+2, d+4), 16);
			int b = Integer.parseInt(strColorRef.substring(d+4, d+6), 16);
			cColor = new Color(r, g, b);
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			return null;
		}
		return cColor;
	}
	public static String getPartnerCode(ServletContext ctx) {
		String strPartnerCode = ctx.getInitParameter(strPartnerPropName);
		if (strPartnerCode == null)
			strPartnerCode = "PixJSP";
		return strPartnerCode;
	}
	/**
	 * Decodes the text with Base64.decode, then inflates the bytes in 1024-byte reads, growing the
	 * result by copying on each read. InflaterInputStream.available() turns 0 once the end of the
	 * compressed data is reached, which ends the loop. The bytes are turned into text with the
	 * platform default charset.
	 */
	public static String decodeBase64Zip(String strZP64) throws IOException {
		byte[] abyZP = Base64.decode(strZP64);
		ByteArrayInputStream bis = new ByteArrayInputStream(abyZP);
		InflaterInputStream iis = new InflaterInputStream(bis);
		byte[] abyBlock = new byte[1024];
		byte[] abyP = new byte[0];
		int cbp = 0;
		do {
			int cb = iis.read(abyBlock, 0, abyBlock.length);
			if (cb > 0) {
				byte[] aby = new byte[cbp + cb];
				if (abyP != null)
					System.arraycopy(abyP, 0, aby, 0, cbp);
				System.arraycopy(abyBlock, 0, aby, cbp, cb);
				abyP = aby;
				cbp += cb;
			}
		} while (iis.available() != 0);
		iis.close();
		return new String(abyP);
	}
	/**
	 * Keys in the optional ".site" file replace same-named keys from the base file, since both are
	 * loaded into one Properties object.
	 */
	public static Properties loadPropertiesFile(String strAbsolutePropsFileName) throws IOException {
		Properties cProps = new Properties();
		// Load the properties file
		FileInputStream fis = new FileInputStream(strAbsolutePropsFileName);
		try {
			cProps.load(fis);
		} finally {
			fis.close();
		}
		// Overlay with the site-specific properties file, if present
		String strSiteFileName = strAbsolutePropsFileName + ".site";
		File cSiteFile = new File(strSiteFileName);
		if (cSiteFile.exists()) {
			fis = new FileInputStream(cSiteFile);
			try {
				cProps.load(fis);
			} finally {
				fis.close();
			}
		}
		return cProps;
	}
	/**
	 * Sizes the buffer from available() and makes a single read call, then decodes with the
	 * platform default charset.
	 */
	public static String readWholeFile(String strFileName) throws Exception {
		String strContents = null;
                    
		FileInputStream fis = new FileInputStream(strFileName);
		try {
			int nBytesInFile = fis.available();
			byte[] abyContents = new byte[nBytesInFile];
			fis.read(abyContents);
			strContents = new String(abyContents);
		} finally {
			fis.close();
		}
		return strContents;
	}

	/**
	 * Example: page "12", 300 by 200, white padding, format "jpeg" and no watermark give
	 * <imgcache>/Page12-300-200-ffffff.jpg. Negative sizes return null, and any format other than
	 * graypeg or jpeg maps to .pdf.
	 */
	public static String getPageCacheName(ServletContext ctx, String strPageId, int iWidth, int iHeight, Color cPadColor, String strFmt, String strWatermark) {
		if (iWidth < 0 || iHeight < 0)
			return null;
		String strPath = ctx.getRealPath("imgcache");
		strPath += "/Page" + strPageId + "-" + iWidth + "-" + iHeight;
		String strPad = getColorString(cPadColor);
		if (strPad != null) strPath += "-" + strPad;
		if (strWatermark != null && strWatermark.length() != 0)
            strPath += "-wm";
		if (strFmt.equalsIgnoreCase("graypeg"))
			strPath += "-g.jpg";
		else if (strFmt.equalsIgnoreCase("jpeg"))
			strPath += ".jpg";
		else
			strPath += ".pdf";
		return strPath;
	}

	/**
	 * Sends a GET and reads the body to end of stream in 8192-byte chunks, decoding with the
	 * platform default charset; an error status makes getInputStream throw.
	 */
	public static String readFromURL(String strUrl) throws Exception {
		URL url = new URL(strUrl);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		con.setRequestMethod("GET");
		con.setDoOutput(false);
		con.connect();
		InputStream is = con.getInputStream();
		byte[] abyBuffer = new byte[8192];
		int bytesRead = 0;
		byte[] abyContent = new byte[0];
		try {
			while(true) {
				bytesRead = is.read(abyBuffer);
				if (bytesRead == -1)
					break;
				byte[] abyTemp = new byte[abyContent.length + bytesRead];
				System.arraycopy(abyContent, 0, abyTemp, 0, abyContent.length);
				System.arraycopy(abyBuffer, 0, abyTemp, abyContent.length, bytesRead);
				abyContent = abyTemp;
			}
		} finally {
			is.close();
		}
		return new String(abyContent);
	}

	/**
	 * A null list or delimiter returns null. iMaxItems caps the number of pieces, so it is cut by
	 * one to count the splits, and the remainder is always added last: ("a,b,c", ",", 2) gives
	 * ["a", "b,c"], and a list without the delimiter gives a one-element array.
	 */
	public static String[] splitString(String strList, String strDelimiter, int iMaxItems) {
		if (strList == null || strDelimiter == null)
			return null;

		Vector vectTemp = new Vector();
		int iIndex = 0;
		iMaxItems--;

		while(vectTemp.size() < iMaxItems) {
			iIndex = strList.indexOf(strDelimiter);
			if (iIndex < 0) break;
			vectTemp.addElement(strList.substring(0, iIndex));
			iIndex += strDelimiter.length();
			strList = strList.substring(iIndex, strList.length());
		}
		vectTemp.addElement(strList);

		int nStrings = vectTemp.size();
		String[] astrListItems = new String[nStrings];

		for (int i=0; i<nStrings; i++)
			astrListItems[i] = (String)vectTemp.elementAt(i);

		return astrListItems;
	}
	public static String[] splitString(String strList, String strDelimiter) {
		return splitString(strList, strDelimiter, Integer.MAX_VALUE);
	}
	/**
	 * Takes the digest four bytes at a time as a big-endian word and emits six base-36 digits per
	 * word, least significant first, using unsigned arithmetic. This needs a digest length that is
	 * a multiple of four. A word of 37 gives "110000". The result is cut to iLength characters.
	 */
	public static String GenHashString(String strData, int iLength) {
		ShaHash hash = new ShaHash();
		byte[] abyData = strData.getBytes();
		hash.add(abyData, 0, abyData.length);
		byte[] abyHash = hash.get();
		StringBuffer strHash = new StringBuffer();
		String codes = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int di=0, si=0; si < abyHash.length; di+=6) {
			int w = abyHash[si++];
			w = (w << 8) + (abyHash[si++] & 0xFF);
			w = (w << 8) + (abyHash[si++] & 0xFF);
			w = (w << 8) + (abyHash[si++] & 0xFF);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
			w = unsigned_div(w, 36);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
			w = unsigned_div(w, 36);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
			w = unsigned_div(w, 36);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
			w = unsigned_div(w, 36);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
			w = unsigned_div(w, 36);
			strHash.append(codes.charAt(unsigned_mod(w, 36)));
		}
		if (strHash.length() > iLength)
			strHash.setLength(iLength);
		return strHash.toString();
	}
	/**
	 * Null elements are skipped through concatDelim, and an empty array gives null rather than an
	 * empty string.
	 */
	public static String joinStrings(String[] astr, String delim) {
		String ret = null;
		for (int i=0; i<astr.length; i++) {
			ret = concatDelim(ret, astr[i], delim);
		}
		return ret;
	}
	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character unchanged; null input gives null.
	 */
	public static String XMLEscape(String strText) {
		if (strText == null) return null;
		StringBuffer strRet = new StringBuffer(strText.length());
		for (int i=0; i<strText.length(); i++) {
			char ch = strText.charAt(i);
			switch(ch) {
				case '"': strRet.append("&quot;"); break;
				case '\'': strRet.append("&apos;"); break;
				case '&': strRet.append("&amp;"); break;
				case '<': strRet.append("&lt;"); break;
				case '>': strRet.append("&gt;"); break;
				default: strRet.append(ch); break;
			}
		}

		return(new String(strRet));
	}
}
