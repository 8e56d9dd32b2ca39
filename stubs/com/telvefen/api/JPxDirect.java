/*
 * Stand-in for the imaging engine's Java API (com.telvefen.api), which is not
 * part of this project: the members that the web application calls.
 * com.telvefen.core.PxDirect implements it.
 */
package com.telvefen.api;

import java.awt.Color;

public interface JPxDirect {
	public static class RenderedImage {
		public byte[]	abyImageData;
		public int		iWidth;
		public int		iHeight;
	}

	public String GetPxUserId(String strPartnerCode, String strSiteUserId) throws Exception;
	public String GetPrintLayoutXML(String strLayoutId) throws Exception;
	public String CreateAlbumFromXML(int iUserId, String strXML, int iFlags, String strOptions) throws Exception;
	public String CreateCardFromXML(int iUserId, String strXML, String strOptions) throws Exception;
	public String CreateCalendarFromXML(int iUserId, String strXML, String strOptions) throws Exception;
	public String EncryptUrl(String strUrl) throws Exception;
	public String CreateSession(String strPartnerCode, String strSiteUserId, String strImageUrl, String strOptions) throws Exception;
	public void UpdateSessionJournal(String strSessionId, String strJournalXML) throws Exception;
	public String GetImageInfo(String strImageRef) throws Exception;
	public byte[] RenderSessionByID(String strSessionId, int iWidth, int iHeight, String strFmt, int iQuality,
			Color cPadColor, boolean bRotate, String strCI) throws Exception;
	public RenderedImage RenderSessionByIDEx(String strSessionId, int iWidth, int iHeight, String strFmt, int iQuality,
			Color cPadColor, boolean bRotate, String strCI) throws Exception;
	public byte[] RenderCroppedPrintPage(String strPageXML, int iWidth, int iHeight,
			int iLeft, int iTop, int iRight, int iBottom, String strFmt, int iQuality,
			Color cPadColor, Color cBackColor, Color cFillColor, String strPromptText, String strCI,
			String strCacheFileName, int iMinResolution, String strRenderSpecs) throws Exception;
	public void ClearPrintPageCache(String strPageId) throws Exception;
	public String GetPartnerProperty(String strPartnerCode, String strName) throws Exception;
	public String GetSiteProperty(String strName) throws Exception;
}
