/*
 * Stand-in for the imaging engine's print page parser (com.telvefen.core): holds one
 * page in the layout XML format and edits it.
 *   <PrintPage LayoutID="L" Width="600" Height="400">
 *     <Background>ffffff</Background>                  (optional: "rrggbb" colour or picture ref)
 *     <ImageFrame Left="20" Top="20" Right="280" Bottom="380" ...><LineBorder Width="2" Opacity="100" Color="000000"/></ImageFrame>
 *     <TextFrame Left="300" Top="20" Right="580" Bottom="80" ...>text</TextFrame>
 *   </PrintPage>
 * Frame attributes (all optional, default = the info class's field value) are named after
 * the info fields without prefix (Bold, Italic, Underline, Strikeout for m_i...Style); see the
 * lists below. Colours are "rrggbb" hex. A frame's index is its position among all frames.
 */
package com.telvefen.core;

import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class PxPrintPageParser implements JPxPrintPageParser {
	private static final String strFrameAttrs = "Left Top Right Bottom Moveable Resizeable FixedAspect";
	private static final String strImageAttrs = " Style ImageRef EdgeRef Feather Rotate Fill Scale Dx Dy RelatedTextFrame";
	private static final String strTextAttrs = " Justification BorderType BorderLeft BorderTop BorderRight BorderBottom"
		+ " FontName PointSize Bold Italic Underline Strikeout TextColor ClipArtRef RelatedImageFrame";

	private String	m_strLayoutId = "";
	private int		m_iWidth;
	private int		m_iHeight;
	private String	m_strBackground = "";
	private Vector	m_vFrames = new Vector();

	public static JPxPrintPageParser Create() {
		return new PxPrintPageParser();
	}

	public void Initialize(String strXML) throws Exception {
		Element root = parse(strXML);
		if (!root.getTagName().equals("PrintPage")) throw new Exception("page XML: root element must be PrintPage, not " + root.getTagName());
		Vector vFrames = new Vector();
		String strBackground = "";
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			if (((Element) n).getTagName().equals("Background")) strBackground = n.getTextContent();
			else vFrames.addElement(readFrame((Element) n));
		}
		m_strLayoutId = root.getAttribute("LayoutID");
		m_iWidth = toInt("Width", root.getAttribute("Width"));
		m_iHeight = toInt("Height", root.getAttribute("Height"));
		m_strBackground = strBackground;
		m_vFrames = vFrames;
	}

	public String GetXML() throws Exception {
		StringBuffer sb = new StringBuffer("<PrintPage LayoutID=\"").append(esc(m_strLayoutId))
			.append("\" Width=\"").append(m_iWidth).append("\" Height=\"").append(m_iHeight).append("\">\n");
		if (m_strBackground.length() > 0) sb.append("\t<Background>").append(esc(m_strBackground)).append("</Background>\n");
		for (int i = 0; i < m_vFrames.size(); i++) {
			PxFrameInfo fi = (PxFrameInfo) m_vFrames.elementAt(i);
			String strTag = fi instanceof PxImageFrameInfo ? "ImageFrame" : "TextFrame";
			PxFrameInfo fiDefault = (PxFrameInfo) fi.getClass().newInstance();
			sb.append("\t<").append(strTag);
			String[] astrNames = attrNames(fi);
			for (int j = 0; j < astrNames.length; j++) {
				String strValue = getAttr(fi, astrNames[j]);
				if (!strValue.equals(getAttr(fiDefault, astrNames[j]))) sb.append(' ').append(astrNames[j]).append("=\"").append(esc(strValue)).append('"');
			}
			if (fi instanceof PxImageFrameInfo && ((PxImageFrameInfo) fi).m_vBorders.size() == 0) {
				sb.append("/>\n");
				continue;
			}
			sb.append('>');
			if (fi instanceof PxTextFrameInfo) sb.append(esc(((PxTextFrameInfo) fi).m_strText));
			else {
				Vector vBorders = ((PxImageFrameInfo) fi).m_vBorders;
				for (int j = 0; j < vBorders.size(); j++) {
					PxLineBorder lb = (PxLineBorder) vBorders.elementAt(j);
					sb.append("<LineBorder Width=\"").append(lb.m_width).append("\" Opacity=\"").append(lb.m_opacity).append('"');
					if (lb.m_color != null) sb.append(" Color=\"").append(Globals.getColorString(lb.m_color)).append('"');
					sb.append("/>");
				}
			}
			sb.append("</").append(strTag).append(">\n");
		}
		return sb.append("</PrintPage>").toString();
	}

	public String GetLayoutId() throws Exception { return m_strLayoutId; }
	public void ChangeLayoutId(String strLayoutId) throws Exception { m_strLayoutId = strLayoutId == null ? "" : strLayoutId; }
	public int GetPageWidth() throws Exception { return m_iWidth; }
	public int GetPageHeight() throws Exception { return m_iHeight; }
	public int GetFrameCount() throws Exception { return m_vFrames.size(); }
	public PxFrameInfo GetFrameInfo(int iFrame) throws Exception { return frame(iFrame); }
	public String GetBackground() throws Exception { return m_strBackground; }
	public void ChangeBackground(String strBackground) throws Exception { m_strBackground = strBackground == null ? "" : strBackground; }

	public void AddTextToFrame(int iFrame, String strText) throws Exception {
		textFrame(iFrame).m_strText = strText == null ? "" : strText;
	}

	public void AddImageToFrame(int iFrame, String strImageRef) throws Exception {
		PxImageFrameInfo ifi = imageFrame(iFrame);
		ifi.m_strImageRef = strImageRef == null ? "" : strImageRef;
		ifi.m_iDx = 0;
		ifi.m_iDy = 0;
		ifi.m_iScale = 100;
	}

	public void ChangeTextAttributes(int iFrame, String strFontName, Color cTextColor, int iPointSize) throws Exception {
		PxTextFrameInfo tfi = textFrame(iFrame);
		tfi.m_strFontName = strFontName;
		if (cTextColor != null) tfi.m_cTextColor = cTextColor;
		tfi.m_iPointSize = iPointSize;
	}

	// strAttributes: "Name=value;Name=value", names as the TextFrame attributes
	public void ChangeTextAttributesEx(int iFrame, String strAttributes) throws Exception {
		PxTextFrameInfo tfi = textFrame(iFrame);
		String[] astrPairs = strAttributes.split(";");
		for (int i = 0; i < astrPairs.length; i++) {
			if (astrPairs[i].trim().length() == 0) continue;
			int iEq = astrPairs[i].indexOf('=');
			if (iEq < 0) throw new Exception("text attributes: expected name=value, got \"" + astrPairs[i] + "\"");
			setAttr(tfi, astrPairs[i].substring(0, iEq).trim(), astrPairs[i].substring(iEq + 1));
		}
	}

	public void ChangeImageAttributes(int iFrame, String strStyle, int iFeather) throws Exception {
		PxImageFrameInfo ifi = imageFrame(iFrame);
		ifi.m_strStyle = strStyle == null ? "" : strStyle;
		ifi.m_iFeather = iFeather;
	}

	public void ChangeFrameAttributes(int iFrame, String strName, String strValue) throws Exception {
		setAttr(frame(iFrame), strName, strValue);
	}

	public void MoveFrame(int iFrame, int iLeft, int iTop, int iRight, int iBottom) throws Exception {
		PxFrameInfo fi = frame(iFrame);
		fi.m_iLeft = iLeft;
		fi.m_iTop = iTop;
		fi.m_iRight = iRight;
		fi.m_iBottom = iBottom;
	}

	// moves the picture by iDx,iDy and multiplies its scale by iScale percent
	public void RepositionImage(int iFrame, int iDx, int iDy, int iScale) throws Exception {
		PxImageFrameInfo ifi = imageFrame(iFrame);
		ifi.m_iDx += iDx;
		ifi.m_iDy += iDy;
		ifi.m_iScale = ifi.m_iScale * iScale / 100;
	}

	// removes the frame; links to it become -1, links to later frames follow their new index
	public void DeleteFrame(int iFrame) throws Exception {
		frame(iFrame);
		m_vFrames.removeElementAt(iFrame);
		for (int i = 0; i < m_vFrames.size(); i++) {
			Object fi = m_vFrames.elementAt(i);
			if (fi instanceof PxImageFrameInfo) ((PxImageFrameInfo) fi).m_iRelatedTextFrame = relink(((PxImageFrameInfo) fi).m_iRelatedTextFrame, iFrame);
			else ((PxTextFrameInfo) fi).m_iRelatedImageFrame = relink(((PxTextFrameInfo) fi).m_iRelatedImageFrame, iFrame);
		}
	}

	// strItem: a frame element of the format, or plain text for a new text frame
	// placed over frame iFrame (the whole page when iFrame is no frame)
	public void AddPrintItem(int iFrame, String strItem) throws Exception {
		if (strItem.trim().startsWith("<")) {
			m_vFrames.addElement(readFrame(parse(strItem)));
			return;
		}
		PxTextFrameInfo tfi = new PxTextFrameInfo();
		tfi.m_iFrameType = FRAME_TEXT;
		tfi.m_strText = strItem;
		tfi.m_iRight = m_iWidth;
		tfi.m_iBottom = m_iHeight;
		if (iFrame >= 0 && iFrame < m_vFrames.size()) {
			PxFrameInfo fi = frame(iFrame);
			tfi.m_iLeft = fi.m_iLeft;
			tfi.m_iTop = fi.m_iTop;
			tfi.m_iRight = fi.m_iRight;
			tfi.m_iBottom = fi.m_iBottom;
		}
		m_vFrames.addElement(tfi);
	}

	public void RemoveContent() throws Exception {
		for (int i = 0; i < m_vFrames.size(); i++) {
			Object fi = m_vFrames.elementAt(i);
			if (fi instanceof PxTextFrameInfo) ((PxTextFrameInfo) fi).m_strText = "";
			else ((PxImageFrameInfo) fi).m_strImageRef = "";
		}
	}

	// takes the new layout's id, size and frames; bKeepContent moves the old non-empty
	// texts and picture refs, in order, into the new text and image frames
	public void ChangeLayout(String strLayoutXML, boolean bKeepBackground, boolean bKeepContent) throws Exception {
		PxPrintPageParser pppNew = new PxPrintPageParser();
		pppNew.Initialize(strLayoutXML);
		if (bKeepContent) {
			Vector vTexts = new Vector();
			Vector vImages = new Vector();
			for (int i = 0; i < m_vFrames.size(); i++) {
				Object fi = m_vFrames.elementAt(i);
				if (fi instanceof PxTextFrameInfo && ((PxTextFrameInfo) fi).m_strText.length() > 0) vTexts.addElement(((PxTextFrameInfo) fi).m_strText);
				if (fi instanceof PxImageFrameInfo && ((PxImageFrameInfo) fi).m_strImageRef.length() > 0) vImages.addElement(((PxImageFrameInfo) fi).m_strImageRef);
			}
			for (int i = 0; i < pppNew.m_vFrames.size(); i++) {
				Object fi = pppNew.m_vFrames.elementAt(i);
				if (fi instanceof PxTextFrameInfo && vTexts.size() > 0) ((PxTextFrameInfo) fi).m_strText = (String) vTexts.remove(0);
				if (fi instanceof PxImageFrameInfo && vImages.size() > 0) ((PxImageFrameInfo) fi).m_strImageRef = (String) vImages.remove(0);
			}
		}
		m_strLayoutId = pppNew.m_strLayoutId;
		m_iWidth = pppNew.m_iWidth;
		m_iHeight = pppNew.m_iHeight;
		m_vFrames = pppNew.m_vFrames;
		if (!bKeepBackground) m_strBackground = pppNew.m_strBackground;
	}

	//------------------------------------------------------------------------

	private static Element parse(String strXML) throws Exception {
		if (strXML == null) throw new Exception("page XML: none given");
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());	// errors throw, without printing
			return db.parse(new InputSource(new StringReader(strXML))).getDocumentElement();
		}
		catch (Exception e) {
			throw new Exception("page XML: cannot parse: " + e.getMessage());
		}
	}

	private static PxFrameInfo readFrame(Element el) throws Exception {
		PxFrameInfo fi;
		if (el.getTagName().equals("ImageFrame")) fi = new PxImageFrameInfo();
		else if (el.getTagName().equals("TextFrame")) fi = new PxTextFrameInfo();
		else throw new Exception("page XML: unknown element " + el.getTagName());
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) setAttr(fi, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		if (fi instanceof PxTextFrameInfo) {
			fi.m_iFrameType = FRAME_TEXT;
			((PxTextFrameInfo) fi).m_strText = el.getTextContent();
			return fi;
		}
		fi.m_iFrameType = FRAME_IMAGE;
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element elB = (Element) n;
			if (!elB.getTagName().equals("LineBorder")) throw new Exception("page XML: unknown element " + elB.getTagName() + " in ImageFrame");
			PxLineBorder lb = new PxLineBorder();
			lb.m_width = toInt("Width", elB.getAttribute("Width"));
			lb.m_opacity = toInt("Opacity", elB.getAttribute("Opacity"));
			if (elB.hasAttribute("Color")) lb.m_color = toColor("Color", elB.getAttribute("Color"));
			((PxImageFrameInfo) fi).m_vBorders.addElement(lb);
		}
		return fi;
	}

	private PxFrameInfo frame(int iFrame) throws Exception {
		if (iFrame < 0 || iFrame >= m_vFrames.size()) throw new Exception("bad frame index " + iFrame + ", the page has " + m_vFrames.size() + " frames");
		return (PxFrameInfo) m_vFrames.elementAt(iFrame);
	}

	private PxTextFrameInfo textFrame(int iFrame) throws Exception {
		PxFrameInfo fi = frame(iFrame);
		if (!(fi instanceof PxTextFrameInfo)) throw new Exception("frame " + iFrame + " is not a text frame");
		return (PxTextFrameInfo) fi;
	}

	private PxImageFrameInfo imageFrame(int iFrame) throws Exception {
		PxFrameInfo fi = frame(iFrame);
		if (!(fi instanceof PxImageFrameInfo)) throw new Exception("frame " + iFrame + " is not an image frame");
		return (PxImageFrameInfo) fi;
	}

	private static int relink(int iLink, int iDeleted) {
		return iLink == iDeleted ? -1 : iLink > iDeleted ? iLink - 1 : iLink;
	}

	private static String[] attrNames(PxFrameInfo fi) {
		return (strFrameAttrs + (fi instanceof PxImageFrameInfo ? strImageAttrs : strTextAttrs)).split(" ");
	}

	// the info field of attribute strName: m_i<Name>, m_str<Name>, m_c<Name> or m_i<Name>Style
	private static Field field(PxFrameInfo fi, String strName) throws Exception {
		if (!Arrays.asList(attrNames(fi)).contains(strName))
			throw new Exception("unknown " + (fi instanceof PxImageFrameInfo ? "image" : "text") + " frame attribute " + strName);
		String[] astrFields = { "m_i" + strName, "m_str" + strName, "m_c" + strName, "m_i" + strName + "Style" };
		for (int i = 0; ; i++) {
			try {
				return fi.getClass().getField(astrFields[i]);
			}
			catch (NoSuchFieldException e) {
				if (i == astrFields.length - 1) throw e;
			}
		}
	}

	private static void setAttr(PxFrameInfo fi, String strName, String strValue) throws Exception {
		Field f = field(fi, strName);
		if (f.getType() == int.class) f.setInt(fi, toInt(strName, strValue));
		else if (f.getType() == Color.class) f.set(fi, toColor(strName, strValue));
		else f.set(fi, strValue == null ? "" : strValue);
	}

	private static String getAttr(PxFrameInfo fi, String strName) throws Exception {
		Object o = field(fi, strName).get(fi);
		return o instanceof Color ? Globals.getColorString((Color) o) : String.valueOf(o);
	}

	private static int toInt(String strName, String strValue) throws Exception {
		if (strValue == null || strValue.trim().length() == 0) return 0;
		try {
			return Integer.parseInt(strValue.trim());
		}
		catch (NumberFormatException e) {
			throw new Exception("attribute " + strName + ": not a number: \"" + strValue + "\"");
		}
	}

	private static Color toColor(String strName, String strValue) throws Exception {
		try {
			return new Color(Integer.parseInt(strValue.trim(), 16));
		}
		catch (NumberFormatException e) {
			throw new Exception("attribute " + strName + ": not an rrggbb colour: \"" + strValue + "\"");
		}
	}

	// XML text and attribute values; tab, newline and CR as character references so attributes keep them
	private static String esc(String str) {
		return Globals.XMLEscape(str).replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;");
	}
}
