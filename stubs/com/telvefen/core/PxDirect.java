/*
 * Stand-in for the imaging engine's direct API (com.telvefen.core.PxDirect):
 * engine users, page layouts, albums/cards/calendars made from the web
 * application's XML, picture editing sessions and page rendering, on the
 * tables PxUser, PxLayout, PxSession and the project's album beans.
 * The picture effects of a journal and the full page rendering are the
 * engine's own and are not rebuilt here: the session picture is served as
 * uploaded, only scaled; the page renderer draws background colour, frame
 * outlines, texts and the text of the render specs (the watermark).
 */
package com.telvefen.core;

import com.telvefen.api.JPxDirect;
import com.telvefen.api.JPxPrintPageParser;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormatSymbols;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PxDirect implements JPxDirect {
	private static final SecureRandom sm_cRandom = new SecureRandom();
	private ServletContext m_ctx;
	private Connection m_con;

	public static JPxDirect Create(ServletContext ctx, Connection con, String strLogLevels) {
		return new PxDirect(ctx, con);
	}

	private PxDirect(ServletContext ctx, Connection con) {
		m_ctx = ctx;
		m_con = con;
	}

	//==========================================================
	// Users and layouts

	public String GetPxUserId(String strPartnerCode, String strSiteUserId) throws Exception {
		String strId = query("select UserID from PxUser where PartnerCode=? and PartnerUserID=?", new Object[] { strPartnerCode, strSiteUserId });
		if (strId == null) {
			String strMax = query("select max(UserID) from PxUser", new Object[0]);
			strId = String.valueOf(strMax == null ? 1 : Integer.parseInt(strMax) + 1);
			update("insert into PxUser (UserID,PartnerCode,PartnerUserID) values (?,?,?)", new Object[] { Integer.valueOf(strId), strPartnerCode, strSiteUserId });
		}
		return strId;
	}

	public String GetPrintLayoutXML(String strLayoutId) throws Exception {
		String strXML = query("select LayoutXML from PxLayout where LayoutID=?", new Object[] { strLayoutId });
		if (strXML == null) throw new Exception("Layout ID " + strLayoutId + " is invalid");
		return strXML;
	}

	//==========================================================
	// Albums, cards and calendars

	public String CreateAlbumFromXML(int iUserId, String strXML, int iFlags, String strOptions) throws Exception {
		Element root = parse(strXML);
		Book book = newBook(iUserId, root, "Description");
		book.setRenderOpt(Integer.parseInt(text(root, "RenderOptions", "0")));
		book.setCoverType(text(root, "CoverType", null));
		book.setCoverColor(text(root, "CoverColor", null));
		book.setLamination(flag(text(root, "Lamination", null)));
		book.setSlipCase(flag(text(root, "SlipCase", null)));
		book.update(null);

		NodeList nlPages = root.getElementsByTagName("Page");
		NodeList nlImages = root.getElementsByTagName("Image");
		String strCaption = text(root, "Caption", null);

		// cover: title and first picture
		JPxPrintPageParser pp = loadPage(text((Element) nlPages.item(0), "LayoutID", null), null);
		setFrame(pp, false, 0, text(root, "Description", null));
		if (nlImages.getLength() > 0) setFrame(pp, true, 0, locator((Element) nlImages.item(0)));
		book.createPage(pp.GetLayoutId(), pp.GetXML());

		// the pictures fill the image frames of the page layout in turn, each with its caption
		Element ePage = (Element) nlPages.item(1);
		pp = null;
		int iFrame = 0;
		for (int i = 0; i < nlImages.getLength(); i++) {
			if (pp == null) {
				pp = loadPage(text(ePage, "LayoutID", null), text(ePage, "Background", null));
				iFrame = 0;
			}
			Element eImage = (Element) nlImages.item(i);
			setFrame(pp, true, iFrame, locator(eImage));
			setFrame(pp, false, iFrame, text(eImage, "ImageCaption", strCaption));
			iFrame++;
			if (iFrame >= frames(pp, true).size() || i == nlImages.getLength() - 1) {
				book.createPage(pp.GetLayoutId(), pp.GetXML());
				pp = null;
			}
		}
		return book.getId();
	}

	public String CreateCardFromXML(int iUserId, String strXML, String strOptions) throws Exception {
		Element root = parse(strXML);
		Book book = newBook(iUserId, root, "Title");
		String[] astrPkg = packagePages(text(root, "PkgID", null));
		String strBackground = text(root, "Background", null);
		String strImage = locator((Element) root.getElementsByTagName("Image").item(0));
		boolean bGreeting = false, bImage = false;
		for (int i = 0; i < astrPkg.length / 2; i++) {
			JPxPrintPageParser pp = loadPage(astrPkg[i * 2], isSet(strBackground) ? strBackground : astrPkg[i * 2 + 1]);
			if (i == 0) setFrame(pp, false, 0, text(root, "Title", null));
			else if (!bGreeting) bGreeting = setFrame(pp, false, 0, text(root, "Greeting", null));
			if (!bImage) bImage = setFrame(pp, true, 0, strImage);
			book.createPage(pp.GetLayoutId(), pp.GetXML());
		}
		return book.getId();
	}

	public String CreateCalendarFromXML(int iUserId, String strXML, String strOptions) throws Exception {
		Element root = parse(strXML);
		Book book = newBook(iUserId, root, "Title");
		String[] astrPkg = packagePages(text(root, "PkgID", null));
		NodeList nlImages = root.getElementsByTagName("Image");
		NodeList nlEvents = root.getElementsByTagName("Event");
		String[] astrMonths = new DateFormatSymbols(Locale.ENGLISH).getMonths();
		int iStart = Integer.parseInt(text(root, "StartYear", null)) * 12 + Integer.parseInt(text(root, "StartMonth", null)) - 1;
		int iEnd = Integer.parseInt(text(root, "EndYear", null)) * 12 + Integer.parseInt(text(root, "EndMonth", null)) - 1;
		int iPkgPages = astrPkg.length / 2;
		if (iPkgPages == 0) throw new Exception("Package " + text(root, "PkgID", null) + " has no pages");
		// one page a month, the package's pages and the pictures taken in turn
		for (int k = 0; iStart + k <= iEnd; k++) {
			int iYear = (iStart + k) / 12, iMonth = (iStart + k) % 12 + 1;
			JPxPrintPageParser pp = loadPage(astrPkg[k % iPkgPages * 2], astrPkg[k % iPkgPages * 2 + 1]);
			if (nlImages.getLength() > 0) setFrame(pp, true, 0, locator((Element) nlImages.item(k % nlImages.getLength())));
			StringBuffer sbEvents = new StringBuffer();
			for (int i = 0; i < nlEvents.getLength(); i++) {
				Element e = (Element) nlEvents.item(i);
				if (Integer.parseInt(text(e, "Month", "0")) == iMonth && Integer.parseInt(text(e, "Year", "0")) == iYear) {
					if (sbEvents.length() > 0) sbEvents.append("\n");
					sbEvents.append(text(e, "Date", "")).append(": ").append(text(e, "Note", ""));
				}
			}
			String strMonth = astrMonths[iMonth - 1] + " " + iYear;
			if (frames(pp, false).size() > 1) setFrame(pp, false, 1, sbEvents.toString());
			else if (sbEvents.length() > 0) strMonth += "\n" + sbEvents;
			setFrame(pp, false, 0, strMonth);
			book.createPage(pp.GetLayoutId(), pp.GetXML());
		}
		return book.getId();
	}

	public String EncryptUrl(String strUrl) throws Exception {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(strUrl.getBytes("UTF-8"));
	}

	// New album of the engine user, titled by the root's strTitleTag, with the product of the XML
	private Book newBook(int iUserId, Element root, String strTitleTag) throws Exception {
		Book book = Book.newBook(m_con, String.valueOf(iUserId), text(root, strTitleTag, ""));
		// the beans have no setter for the product and print options
		update("update PxAlbum set ProductID=?,PrintOptions=? where AlbumID=?",
			new Object[] { text(root, "ProductID", null), Integer.valueOf(text(root, "PrintOptions", "0")), book.getId() });
		return book;
	}

	// The (layout ID, background) pairs of a PxAlbumPackage row, read as Book.createPagesFromPackage does
	private String[] packagePages(String strPackageId) throws Exception {
		String strList = query("select PackageList from PxAlbumPackage where PackageID=?", new Object[] { strPackageId });
		if (strList == null) throw new Exception("Package ID " + strPackageId + " is invalid");
		String[] astr = Globals.splitString(strList, ",");
		if (astr.length % 2 == 1) {
			String[] astrPairs = new String[astr.length + 1];
			System.arraycopy(astr, 0, astrPairs, 0, astr.length);
			astrPairs[astr.length] = "";
			astr = astrPairs;
		}
		return astr;
	}

	private JPxPrintPageParser loadPage(String strLayoutId, String strBackground) throws Exception {
		JPxPrintPageParser pp = PxPrintPageParser.Create();
		pp.Initialize(GetPrintLayoutXML(strLayoutId));
		if (isSet(strBackground)) pp.ChangeBackground(strBackground);
		return pp;
	}

	// Indexes of the page's image (or text) frames
	private static Vector frames(JPxPrintPageParser pp, boolean bImage) throws Exception {
		Vector v = new Vector();
		for (int i = 0; i < pp.GetFrameCount(); i++) {
			if (pp.GetFrameInfo(i) instanceof JPxPrintPageParser.PxImageFrameInfo == bImage) v.addElement(Integer.valueOf(i));
		}
		return v;
	}

	// Puts the picture locator (or text) into the iNth image (or text) frame; false when there is no such frame
	private static boolean setFrame(JPxPrintPageParser pp, boolean bImage, int iNth, String strValue) throws Exception {
		Vector v = frames(pp, bImage);
		if (iNth >= v.size()) return false;
		int iFrame = ((Integer) v.elementAt(iNth)).intValue();
		if (strValue == null) return true;
		if (bImage) pp.AddImageToFrame(iFrame, strValue);
		else pp.AddTextToFrame(iFrame, strValue);
		return true;
	}

	// The picture locator of an Image element: its HiResLocator text (or its own text), without the list prefix, unescaped
	private static String locator(Element e) {
		String str = text(e, "HiResLocator", e.getTextContent().trim());
		if (str.startsWith("imglst://")) str = str.substring(9);
		return PxEscStrUtils.unEscape(str);
	}

	private static Element parse(String strXML) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(strXML))).getDocumentElement();
	}

	// Trimmed text of the first strTag element under e; strDefault when missing or empty
	private static String text(Element e, String strTag, String strDefault) {
		NodeList nl = e.getElementsByTagName(strTag);
		String str = nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
		return str.length() == 0 ? strDefault : str;
	}

	// the card handler writes a missing background as "null"
	private static boolean isSet(String str) {
		return str != null && str.length() != 0 && !str.equals("null");
	}

	private static boolean flag(String str) {
		return "1".equals(str) || "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str) || "on".equalsIgnoreCase(str);
	}

	//==========================================================
	// Editing sessions

	public String CreateSession(String strPartnerCode, String strSiteUserId, String strImageUrl, String strOptions) throws Exception {
		byte[] aby = new byte[16];
		sm_cRandom.nextBytes(aby);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < aby.length; i++) sb.append(Integer.toHexString((aby[i] & 0xff) | 0x100).substring(1));
		String strId = sb.toString();
		update("insert into PxSession (SessionID,PxUserID,ImageURL) values (?,?,?)",
			new Object[] { strId, Integer.valueOf(GetPxUserId(strPartnerCode, strSiteUserId)), strImageUrl });
		return strId;
	}

	public void UpdateSessionJournal(String strSessionId, String strJournalXML) throws Exception {
		if (update("update PxSession set JournalXML=? where SessionID=?", new Object[] { strJournalXML, strSessionId }) == 0)
			throw new Exception("No session with ID " + strSessionId);
	}

	public String GetImageInfo(String strImageRef) throws Exception {
		if (!strImageRef.startsWith("sess:")) throw new Exception("Unsupported image reference " + strImageRef);
		BufferedImage img = sessionImage(strImageRef.substring(5));
		return "<ImageInfo><PixelWidth>" + img.getWidth() + "</PixelWidth><PixelHeight>" + img.getHeight() + "</PixelHeight></ImageInfo>";
	}

	public byte[] RenderSessionByID(String strSessionId, int iWidth, int iHeight, String strFmt, int iQuality,
			Color cPadColor, boolean bRotate, String strCI) throws Exception {
		return RenderSessionByIDEx(strSessionId, iWidth, iHeight, strFmt, iQuality, cPadColor, bRotate, strCI).abyImageData;
	}

	public RenderedImage RenderSessionByIDEx(String strSessionId, int iWidth, int iHeight, String strFmt, int iQuality,
			Color cPadColor, boolean bRotate, String strCI) throws Exception {
		return scale(sessionImage(strSessionId), iWidth, iHeight, strFmt, cPadColor);
	}

	private BufferedImage sessionImage(String strSessionId) throws Exception {
		String strUrl = query("select ImageURL from PxSession where SessionID=?", new Object[] { strSessionId });
		if (strUrl == null) throw new Exception("No session with ID " + strSessionId);
		return userImage(m_ctx, strUrl);
	}

	// A picture's URL under UserBaseUrl read from the same path under UserBaseDir (also used by the image server stand-in)
	public static BufferedImage userImage(ServletContext ctx, String strUrl) throws Exception {
		String strBase = ctx.getInitParameter("com.telvefen.jsp.UserBaseUrl");
		if (strBase == null || !strUrl.startsWith(strBase)) throw new Exception("Image " + strUrl + " is not under the user base URL");
		File f = new File(ctx.getInitParameter("com.telvefen.jsp.UserBaseDir"), strUrl.substring(strBase.length()));
		BufferedImage img = ImageIO.read(f);
		if (img == null) throw new Exception("Cannot decode " + f);
		return img;
	}

	// The picture scaled to iWidth x iHeight (see size), padded with cPadColor, in format strFmt
	public static RenderedImage scale(BufferedImage img, int iWidth, int iHeight, String strFmt, Color cPadColor) throws Exception {
		Dimension d = size(iWidth, iHeight, img.getWidth(), img.getHeight());
		BufferedImage out = new BufferedImage(d.width, d.height, imageType(strFmt));
		Graphics2D g = out.createGraphics();
		g.setColor(cPadColor != null ? cPadColor : Color.white);
		g.fillRect(0, 0, d.width, d.height);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, d.width, d.height, null);
		g.dispose();
		RenderedImage ri = new RenderedImage();
		ri.abyImageData = encode(out, strFmt);
		ri.iWidth = d.width;
		ri.iHeight = d.height;
		return ri;
	}

	//==========================================================
	// Page rendering

	public byte[] RenderCroppedPrintPage(String strPageXML, int iWidth, int iHeight,
			int iLeft, int iTop, int iRight, int iBottom, String strFmt, int iQuality,
			Color cPadColor, Color cBackColor, Color cFillColor, String strPromptText, String strCI,
			String strCacheFileName, int iMinResolution, String strRenderSpecs) throws Exception {
		File fCache = strCacheFileName == null ? null : new File(strCacheFileName);
		if (fCache != null && fCache.exists()) return Files.readAllBytes(fCache.toPath());

		JPxPrintPageParser pp = PxPrintPageParser.Create();
		pp.Initialize(strPageXML);
		int iPageWidth = Math.max(1, pp.GetPageWidth()), iPageHeight = Math.max(1, pp.GetPageHeight());
		Dimension d = size(iWidth, iHeight, iPageWidth, iPageHeight);
		double sx = d.width / (double) iPageWidth, sy = d.height / (double) iPageHeight;
		BufferedImage img = new BufferedImage(d.width, d.height, imageType(strFmt));
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		String strBack = pp.GetBackground();
		if (strBack != null && strBack.matches("[0-9a-fA-F]{6}")) g.setColor(new Color(Integer.parseInt(strBack, 16)));
		else g.setColor(cBackColor != null ? cBackColor : Color.white);
		g.fillRect(0, 0, d.width, d.height);
		for (int i = 0; i < pp.GetFrameCount(); i++) {
			JPxPrintPageParser.PxFrameInfo fi = pp.GetFrameInfo(i);
			int x = (int) Math.round(fi.m_iLeft * sx), y = (int) Math.round(fi.m_iTop * sy);
			int w = (int) Math.round(fi.m_iRight * sx) - x, h = (int) Math.round(fi.m_iBottom * sy) - y;
			if (fi instanceof JPxPrintPageParser.PxImageFrameInfo && cFillColor != null) {
				g.setColor(cFillColor);
				g.fillRect(x, y, w, h);
			}
			g.setColor(Color.gray);
			g.drawRect(x, y, w - 1, h - 1);
			if (!(fi instanceof JPxPrintPageParser.PxTextFrameInfo)) continue;
			JPxPrintPageParser.PxTextFrameInfo ti = (JPxPrintPageParser.PxTextFrameInfo) fi;
			String strText = ti.m_strText == null || ti.m_strText.length() == 0 ? strPromptText : ti.m_strText;
			if (strText == null) continue;
			int iStyle = (ti.m_iBoldStyle != 0 ? Font.BOLD : 0) | (ti.m_iItalicStyle != 0 ? Font.ITALIC : 0);
			g.setFont(new Font(ti.m_strFontName, iStyle, Math.max(1, (int) Math.round(ti.m_iPointSize * sy))));
			g.setColor(ti.m_cTextColor != null ? ti.m_cTextColor : Color.black);
			FontMetrics fm = g.getFontMetrics();
			Graphics2D gt = (Graphics2D) g.create(x, y, w, h);
			String[] astrLines = strText.split("\n");
			for (int j = 0; j < astrLines.length; j++) gt.drawString(astrLines[j], 2, fm.getAscent() + j * fm.getHeight());
			gt.dispose();
		}
		String strMark = strRenderSpecs == null || strRenderSpecs.length() == 0 ? "" : parse(strRenderSpecs).getTextContent().trim();
		if (strMark.length() > 0) {
			g.setFont(new Font("SansSerif", Font.BOLD, Math.max(1, d.height / 5)));
			g.setColor(new Color(128, 128, 128, 160));
			FontMetrics fm = g.getFontMetrics();
			g.drawString(strMark, (d.width - fm.stringWidth(strMark)) / 2, (d.height + fm.getAscent()) / 2);
		}
		g.dispose();
		byte[] aby = encode(img, strFmt);
		if (fCache != null) {
			fCache.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(fCache.toPath(), aby);
		}
		return aby;
	}

	public void ClearPrintPageCache(String strPageId) throws Exception {
		String strDir = m_ctx.getRealPath("imgcache");
		File[] af = strDir == null ? null : new File(strDir).listFiles();
		if (af == null) return;
		for (int i = 0; i < af.length; i++) {
			if (af[i].getName().startsWith("Page" + strPageId + "-")) af[i].delete();
		}
	}

	// Output size: -1 (or 0) for both takes the source size, for one keeps the source's aspect
	private static Dimension size(int iWidth, int iHeight, int iSrcWidth, int iSrcHeight) {
		if (iWidth <= 0 && iHeight <= 0) return new Dimension(iSrcWidth, iSrcHeight);
		if (iWidth <= 0) iWidth = Math.max(1, (int) Math.round(iSrcWidth * (double) iHeight / iSrcHeight));
		if (iHeight <= 0) iHeight = Math.max(1, (int) Math.round(iSrcHeight * (double) iWidth / iSrcWidth));
		return new Dimension(iWidth, iHeight);
	}

	private static String ioFormat(String strFmt) {
		if (strFmt != null && (strFmt.equalsIgnoreCase("PNG") || strFmt.equalsIgnoreCase("GIF") || strFmt.equalsIgnoreCase("BMP")))
			return strFmt.toLowerCase();
		return "jpeg";
	}

	private static int imageType(String strFmt) {
		if ("GRAYPEG".equalsIgnoreCase(strFmt)) return BufferedImage.TYPE_BYTE_GRAY;
		return ioFormat(strFmt).equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
	}

	private static byte[] encode(BufferedImage img, String strFmt) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (!ImageIO.write(img, ioFormat(strFmt), bos)) throw new Exception("Cannot encode " + strFmt);
		return bos.toByteArray();
	}

	//==========================================================
	// Properties

	public String GetPartnerProperty(String strPartnerCode, String strName) throws Exception {
		return m_ctx.getInitParameter("telvefen.partner." + strPartnerCode + "." + strName);
	}

	public String GetSiteProperty(String strName) throws Exception {
		return m_ctx.getInitParameter(strName);
	}

	//==========================================================
	// SQL on the caller's connection

	private String query(String strSQL, Object[] aArgs) throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(strSQL);
		try {
			for (int i = 0; i < aArgs.length; i++) stmt.setObject(i + 1, aArgs[i]);
			ResultSet rs = stmt.executeQuery();
			try {
				return rs.next() ? rs.getString(1) : null;
			}
			finally { rs.close(); }
		}
		finally { stmt.close(); }
	}

	private int update(String strSQL, Object[] aArgs) throws SQLException {
		PreparedStatement stmt = m_con.prepareStatement(strSQL);
		try {
			for (int i = 0; i < aArgs.length; i++) stmt.setObject(i + 1, aArgs[i]);
			return stmt.executeUpdate();
		}
		finally { stmt.close(); }
	}
}
