/*
 * Stand-in for the imaging engine's print page parser API (com.telvefen.api):
 * the members and frame info fields that the web application uses.
 * com.telvefen.core.PxPrintPageParser implements it.
 */
package com.telvefen.api;

import java.awt.Color;
import java.util.Vector;

public interface JPxPrintPageParser {
	public static final int FRAME_IMAGE = 1;
	public static final int FRAME_TEXT = 2;

	public static class PxFrameInfo {
		public int		m_iFrameType;
		public int		m_iLeft;
		public int		m_iTop;
		public int		m_iRight;
		public int		m_iBottom;
		public int		m_iMoveable = 1;
		public int		m_iResizeable = 1;
		public int		m_iFixedAspect;
	}

	public static class PxTextFrameInfo extends PxFrameInfo {
		public String	m_strText = "";
		public int		m_iJustification;
		public String	m_strBorderType = "";
		public int		m_iBorderLeft;
		public int		m_iBorderTop;
		public int		m_iBorderRight;
		public int		m_iBorderBottom;
		public String	m_strFontName = "Serif";
		public int		m_iPointSize = 12;
		public int		m_iBoldStyle;
		public int		m_iItalicStyle;
		public int		m_iUnderlineStyle;
		public int		m_iStrikeoutStyle;
		public Color	m_cTextColor = Color.black;
		public String	m_strClipArtRef = "";
		public int		m_iRelatedImageFrame = -1;
	}

	public static class PxLineBorder {
		public int		m_width;
		public int		m_opacity;
		public Color	m_color;
	}

	public static class PxImageFrameInfo extends PxFrameInfo {
		public String	m_strStyle = "";
		public String	m_strImageRef = "";
		public String	m_strEdgeRef = "";
		public int		m_iFeather;
		public int		m_iRotate;
		public int		m_iFill;
		public int		m_iScale = 100;
		public int		m_iDx;
		public int		m_iDy;
		public int		m_iRelatedTextFrame = -1;
		public Vector	m_vBorders = new Vector();
	}

	public void Initialize(String strXML) throws Exception;
	public String GetXML() throws Exception;
	public String GetLayoutId() throws Exception;
	public void ChangeLayoutId(String strLayoutId) throws Exception;
	public int GetPageWidth() throws Exception;
	public int GetPageHeight() throws Exception;
	public int GetFrameCount() throws Exception;
	public PxFrameInfo GetFrameInfo(int iFrame) throws Exception;
	public String GetBackground() throws Exception;
	public void ChangeBackground(String strBackground) throws Exception;
	public void AddTextToFrame(int iFrame, String strText) throws Exception;
	public void AddImageToFrame(int iFrame, String strImageRef) throws Exception;
	public void ChangeTextAttributes(int iFrame, String strFontName, Color cTextColor, int iPointSize) throws Exception;
	public void ChangeTextAttributesEx(int iFrame, String strAttributes) throws Exception;
	public void ChangeImageAttributes(int iFrame, String strStyle, int iFeather) throws Exception;
	public void ChangeFrameAttributes(int iFrame, String strName, String strValue) throws Exception;
	public void MoveFrame(int iFrame, int iLeft, int iTop, int iRight, int iBottom) throws Exception;
	public void RepositionImage(int iFrame, int iDx, int iDy, int iScale) throws Exception;
	public void DeleteFrame(int iFrame) throws Exception;
	public void AddPrintItem(int iFrame, String strItem) throws Exception;
	public void RemoveContent() throws Exception;
	public void ChangeLayout(String strLayoutXML, boolean bKeepBackground, boolean bKeepContent) throws Exception;
}
