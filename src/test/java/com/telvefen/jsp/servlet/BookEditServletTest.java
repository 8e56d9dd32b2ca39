package com.telvefen.jsp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class BookEditServletTest {
	/** Pictures uploaded into a new folder of the user, captioned by their names; gives their ids. */
	static String[] pictures(Browser b, String... astrNames) throws Exception {
		String strFid = TestApp.folder(b, "Trip");
		String[] astrIds = new String[astrNames.length];
		for (int i = 0; i < astrIds.length; i++) {
			TestApp.upload(b, b.uid, strFid, astrNames[i] + ".jpg", TestApp.picture("jpeg", 8, 8));
			astrIds[i] = TestApp.imageId(strFid, astrNames[i] + ".jpg");
		}
		return astrIds;
	}

	/** An album of a cover and one page (layout 101) a picture; gives its id. */
	static String album(Browser b, String... astrCaptions) throws Exception {
		Response r = b.get("BookEdit", "Cmd", "CreateBook", "ImageIDs", String.join(",", pictures(b, astrCaptions)), "ProductID", "110",
				"CoverID", "100", "LayoutID", "101", "Title", "Trip", "CoverColor", "red", "Referer", "UserHome.jsp");
		return r.header("Location").replaceAll(".*BookID=", "");
	}

	/** A column of the book's pages in page order, comma separated. */
	public static String pages(String strColumn, String strBookId) throws Exception {
		return TestApp.query("select listagg(" + strColumn + ", ',') within group (order by RefNum) from PxPrintPage where RefID=?", strBookId);
	}

	static String xml(String strPageId) throws Exception {
		return TestApp.query("select LayoutXML from PxPrintPage where PrintPageID=?", strPageId);
	}

	/** Sends a BookEdit command with an op cookie (URL-encoded), as the page editor does. */
	static Response op(Browser b, String strCookie, String strOp, String... aParams) throws Exception {
		HttpCookie c = new HttpCookie(strCookie, URLEncoder.encode(strOp, "UTF-8"));
		c.setPath("/");
		c.setVersion(0);
		b.cookies.getCookieStore().add(new URI(TestApp.base()), c);
		Response r = b.get("BookEdit", aParams);
		b.cookies.getCookieStore().remove(new URI(TestApp.base()), c);	// the answer clears it
		return r;
	}

	static String pageOp(Browser b, String strOp) throws Exception {
		Response r = op(b, "PxPageOp", strOp, "Cmd", "PageOp", "width", "90", "height", "60");
		assertEquals("image/jpeg", r.header("Content-Type"));
		assertEquals(90, image(r).getWidth());
		return URLDecoder.decode(r.cookie("PxPageInfo"), "UTF-8");
	}

	static BufferedImage image(Response r) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(r.body));
	}

	static String error(Browser b, Response r) throws Exception {
		assertTrue(r.header("Location").endsWith("Error.jsp"));
		return b.get("Error.jsp").text();
	}

	@Test
	public void createBookMakesCoverAndPicturePages() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "Lake", "Dunes");
		assertEquals("Trip", TestApp.query("select Description from PxAlbum a, SiteUser u where AlbumID=? and a.UserID=u.PxUserID and u.SiteUserID=?", strId, b.uid));
		assertEquals("red", TestApp.query("select CoverColor from PxAlbum where AlbumID=?", strId));
		assertEquals("100,101,101", pages("LayoutID", strId));
		String[] astrPages = pages("PrintPageID", strId).split(",");
		assertTrue(xml(astrPages[0]).contains(">Trip</TextFrame>"));
		assertTrue(xml(astrPages[1]).contains("ImageRef=\"efs://"));
		assertTrue(xml(astrPages[1]).contains(">Lake</TextFrame>"));
		assertTrue(xml(astrPages[2]).contains(">Dunes</TextFrame>"));
	}

	@Test
	public void createCardPutsTitleAndGreeting() throws Exception {
		Browser b = TestApp.signedUpUser();
		Response r = b.get("BookEdit", "Cmd", "CreateCard", "ImageID", pictures(b, "Cake")[0], "ProductID", "120", "PackageID", "20",
				"Title", "Happy Birthday", "Greeting", "Best wishes", "Referer", "UserHome.jsp?x=1");
		String strId = r.header("Location").replaceAll(".*UserHome.jsp\\?x=1&CardID=", "");
		assertEquals("120", TestApp.query("select ProductID from PxAlbum where AlbumID=?", strId));
		assertEquals("200,201", pages("LayoutID", strId));
		assertTrue(xml(pages("PrintPageID", strId).split(",")[0]).contains(">Happy Birthday<"));
		assertTrue(xml(pages("PrintPageID", strId).split(",")[1]).contains(">Best wishes<"));
	}

	@Test
	public void createCalendarMakesMonthPagesWithEventsAndRefusesBadEvent() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strPics = String.join(",", pictures(b, "A", "B"));
		Response r = b.get("BookEdit", "Cmd", "CreateCalendar", "ImageIDs", strPics, "ProductID", "130", "PackageID", "30", "Title", "Year",
				"NumMonths", "2", "StartMonth", "12", "StartYear", "2026", "E3", "1/1,New year", "Referer", "UserHome.jsp");
		String strId = r.header("Location").replaceAll(".*CalendarID=", "");
		assertEquals("300,300", pages("LayoutID", strId));
		String strJan = xml(pages("PrintPageID", strId).split(",")[1]);
		assertTrue(strJan.contains(">January 2027<") && strJan.contains(">1: New year<"));

		r = b.get("BookEdit", "Cmd", "CreateCalendar", "ImageIDs", strPics, "ProductID", "130", "PackageID", "30", "Title", "Bad",
				"NumMonths", "2", "StartMonth", "12", "StartYear", "2026", "E1", "Jan 1 party");
		assertTrue(error(b, r).contains("Event Jan 1 party is invalid"));
		assertNull(TestApp.query("select AlbumID from PxAlbum where Description='Bad'"));
	}

	@Test
	public void editBookPutsDesignContextInSessionAndRefusesOtherUsersBook() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		Response r = b.get("BookEdit", "Cmd", "EditBook", "BookID", strId, "Referer", "Design.jsp");
		assertTrue(r.header("Location").endsWith("/Design.jsp"));
		String strFirst = pages("PrintPageID", strId).split(",")[0];
		assertTrue(pageOp(b, "GC").startsWith("3,0," + strFirst + ",600,400,2,1,150,30,450,300,1,1,0,2,"));

		Browser other = TestApp.signedUpUser();
		assertTrue(error(other, other.get("BookEdit", "Cmd", "EditBook", "BookID", strId)).contains("not owned by the authenticated user"));
	}

	@Test
	public void createCommandsTakeOnlyTheUsersOwnPictures() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strTheirs = pictures(TestApp.signedUpUser(), "Theirs")[0];
		String strRefused = "image is not owned by the authenticated user";
		assertTrue(error(b, b.get("BookEdit", "Cmd", "CreateBook", "ImageIDs", strTheirs, "ProductID", "110", "CoverID", "100", "LayoutID", "101",
				"Title", "Theirs")).contains(strRefused));
		assertTrue(error(b, b.get("BookEdit", "Cmd", "CreateCalendar", "ImageIDs", strTheirs, "ProductID", "130", "PackageID", "30", "Title", "Theirs",
				"NumMonths", "1", "StartMonth", "1", "StartYear", "2027")).contains(strRefused));
		assertTrue(error(b, b.get("BookEdit", "Cmd", "CreateCard", "ImageID", strTheirs, "ProductID", "120", "PackageID", "20", "Title", "Theirs",
				"Greeting", "Hi")).contains(strRefused));
	}

	@Test
	public void aUserIdInTheRequestCountsOnlyWithThePassword() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A");
		assertTrue(new Browser().get("BookEdit", "Cmd", "EditBook", "BookID", strId, "UID", b.uid).header("Location").endsWith("/Login.jsp"));
		assertTrue(new Browser().get("BookEdit", "Cmd", "CreateCalendar", "UID", b.uid).header("Location").endsWith("/Login.jsp"));
		assertTrue(new Browser().get("BookEdit", "Cmd", "CreateCard", "UID", b.uid).header("Location").endsWith("/Login.jsp"));
		Response r = new Browser().get("BookEdit", "Cmd", "EditBook", "BookID", strId, "UID", b.uid, "Password", "secret", "Referer", "Design.jsp");
		assertTrue(r.header("Location").endsWith("/Design.jsp"));
	}

	@Test
	public void editPageMovesContextToNamedPage() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		b.get("BookEdit", "Cmd", "EditBook", "BookID", strId);
		String strThird = pages("PrintPageID", strId).split(",")[2];
		b.get("BookEdit", "Cmd", "EditPage", "Page", strThird);
		assertTrue(pageOp(b, "GC").startsWith("3,2," + strThird + ","));
	}

	@Test
	public void pageOpsMoveAddChangeAndDelete() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		String[] astr = pages("PrintPageID", strId).split(",");
		b.get("BookEdit", "Cmd", "EditBook", "BookID", strId);
		assertTrue(pageOp(b, "NP").startsWith("3,1," + astr[1]));
		assertTrue(pageOp(b, "PP").startsWith("3,0," + astr[0]));
		assertTrue(pageOp(b, "SP2").startsWith("3,2," + astr[2]));
		assertTrue(pageOp(b, "CL102").startsWith("3,2," + astr[2] + ",600,400,3,"));
		assertTrue(xml(astr[2]).contains("LayoutID=\"102\"") && xml(astr[2]).contains("efs://"));
		String strInfo = pageOp(b, "AP" + astr[1] + ",0");
		assertTrue(strInfo.startsWith("4,3,"));
		String strCopy = strInfo.split(",")[2];
		assertEquals("101", TestApp.query("select LayoutID from PxPrintPage where PrintPageID=?", strCopy));
		assertFalse(xml(strCopy).contains("efs://") || xml(strCopy).contains(">A<"));
		assertTrue(pageOp(b, "SP-9").startsWith("4,0," + astr[0]));
		assertTrue(pageOp(b, "GC").startsWith("4,0,"));
	}

	@Test
	public void deletingLastPageMovesToNewLastPage() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		String[] astr = pages("PrintPageID", strId).split(",");
		b.get("BookEdit", "Cmd", "EditBook", "BookID", strId);
		assertTrue(pageOp(b, "SP9").startsWith("3,2," + astr[2]));
		assertTrue(pageOp(b, "DP").startsWith("2,1," + astr[1]));
		assertEquals(astr[0] + "," + astr[1], pages("PrintPageID", strId));
	}

	@Test
	public void frameOpsSaveThePageClearItsCacheAndAnswerFrameInfo() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A");
		String strPage = pages("PrintPageID", strId).split(",")[1];
		b.get("BookEdit", "Cmd", "EditBook", "BookID", strId);
		b.get("BookEdit", "Cmd", "EditPage", "Page", strPage);
		b.get("BookEdit", "Cmd", "RenderPrintPage", "ID", strPage, "width", "60", "height", "40");
		File fCache = new File(TestApp.webappDir, "imgcache/Page" + strPage + "-60-40.jpg");
		assertTrue(fCache.exists());

		Response r = op(b, "PxFrameOp", "MF0,10,10,300,200\fST1,Hi, there", "Cmd", "FrameOp", "width", "120", "height", "80", "Fmt", "PNG");
		assertEquals("image/png", r.header("Content-Type"));
		assertEquals(80, image(r).getHeight());
		assertEquals("1,2,20,340,580,380,1,1,0", URLDecoder.decode(r.cookie("PxFrameBase"), "UTF-8"));
		assertTrue(URLDecoder.decode(r.cookie("PxFrameInfo"), "UTF-8").startsWith("1,T,Hi%2c there,0,"));
		assertTrue(xml(strPage).contains("Left=\"10\" Top=\"10\" Right=\"300\" Bottom=\"200\""));
		assertTrue(xml(strPage).contains(">Hi, there</TextFrame>"));
		assertFalse(fCache.exists());
	}

	@Test
	public void frameQueryAnswersFrameInfoAndShim() throws Exception {
		Browser b = TestApp.signedUpUser();
		b.get("BookEdit", "Cmd", "EditBook", "BookID", album(b, "A"));
		Response r = b.get("BookEdit", "Cmd", "FrameQuery", "Frame", "0");
		assertEquals("image/gif", r.header("Content-Type"));
		assertEquals(1, image(r).getWidth());
		assertTrue(URLDecoder.decode(r.cookie("PxFrameInfo"), "UTF-8").startsWith("0,I,,efs://"));
	}

	@Test
	public void getPrintPageXmlAnswersXmlOrZipped() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strPage = pages("PrintPageID", album(b, "A")).split(",")[0];
		Response r = b.get("BookEdit", "Cmd", "GetPrintPageXML", "ID", strPage);
		assertTrue(r.header("Content-Type").startsWith("text/xml"));
		assertEquals(xml(strPage), r.text());
		r = b.get("BookEdit", "Cmd", "GetPrintPageXML", "ID", strPage, "fmt", "ZXML");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(r.body));
		for (int c; (c = iis.read()) >= 0;) bos.write(c);
		assertEquals(xml(strPage), bos.toString("UTF-8"));
	}

	@Test
	public void renderPrintPageAnswersPictureOfAskedSizeAndType() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A");
		Response r = b.get("BookEdit", "Cmd", "RenderPrintPage", "ID", pages("PrintPageID", strId).split(",")[1], "width", "200", "height", "100", "fmt", "PNG");
		assertEquals("image/png", r.header("Content-Type"));
		assertEquals(200, image(r).getWidth());
		assertEquals(100, image(r).getHeight());
		r = b.get("BookEdit", "Cmd", "RenderPrintPage", "AID", strId, "width", "120", "height", "0");
		assertEquals("image/jpeg", r.header("Content-Type"));
		assertEquals(80, image(r).getHeight());
	}

	@Test
	public void renderPrintPageAnswers304UnlessPageIsNewer() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strPage = pages("PrintPageID", album(b, "A")).split(",")[0];
		String strLast = b.get("BookEdit", "Cmd", "RenderPrintPage", "ID", strPage, "width", "60", "height", "40").header("Last-Modified");
		String strPath = "BookEdit?Cmd=RenderPrintPage&width=60&height=40&ID=" + strPage;
		assertEquals(304, b.send("GET", strPath, null, null, new String[] { "If-Modified-Since", strLast }).status);
		assertEquals(200, b.send("GET", strPath, null, null, new String[] { "If-Modified-Since", "Mon, 01 Jan 2024 00:00:00 GMT" }).status);
	}

	@Test
	public void renderPrintPageWatermarksPagesOverMaxPageDimUnlessSecretWordGiven() throws Exception {
		// TestApp sets MaxPageDim 400, WaterMark PROOF and SecretWord letmein for the partner
		Browser b = TestApp.signedUpUser();
		String strPage = pages("PrintPageID", album(b, "A")).split(",")[0];
		String[][] aCases = { { "401", "", "-wm" }, { "400", "", "" }, { "402", "letmein", "" }, { "403", "guess", "-wm" } };
		for (String[] c : aCases) {
			b.get("BookEdit", "Cmd", "RenderPrintPage", "ID", strPage, "width", c[0], "height", "100", "SWd", c[1]);
			assertTrue(new File(TestApp.webappDir, "imgcache/Page" + strPage + "-" + c[0] + "-100" + c[2] + ".jpg").exists(), c[0]);
		}
	}

	@Test
	public void saveSessionWritesPageOrderWithPageAddedAfterCurrent() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		String[] astr = pages("PrintPageID", strId).split(",");
		b.get("BookEdit", "Cmd", "EditBook", "BookID", strId);
		pageOp(b, "NP");
		String strNew = pageOp(b, "AP0,201").split(",")[2];
		assertEquals(204, b.get("BookEdit", "Cmd", "SaveSession").status);
		assertEquals(astr[0] + "," + astr[1] + "," + strNew + "," + astr[2], pages("PrintPageID", strId));
		assertEquals("1", TestApp.query("select Status from PxAlbum where AlbumID=?", strId));
	}

	@Test
	public void setBookOptionsSetsCoverLaminationAndSlipCase() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A");
		Response r = b.get("BookEdit", "Cmd", "SetBookOptions", "ID", strId, "Color", "blue", "Type", "hard", "Laminiation", "1", "SlipCase", "1",
				"Referer", "Order.jsp");
		assertTrue(r.header("Location").endsWith("/Order.jsp"));
		assertEquals("blue,hard,1,1", TestApp.query("select CoverColor||','||CoverType||','||Lamination||','||SlipCase from PxAlbum where AlbumID=?", strId));
		r = b.get("BookEdit", "Cmd", "SetBookOptions", "ID", strId, "Color", "green", "Referer", "http://example.org/");
		assertEquals(200, r.status);
		assertEquals("green", TestApp.query("select CoverColor from PxAlbum where AlbumID=?", strId));
	}

	@Test
	public void submitPrintsUpdatesCreatesAndDeletesPages() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = album(b, "A", "B");
		String[] astr = pages("PrintPageID", strId).split(",");
		String strXml = "<PrintPage LayoutID=\"201\" Width=\"600\" Height=\"400\"><TextFrame>New</TextFrame></PrintPage>";
		String strPages = "2|201|0|" + strXml + "|100|" + astr[0] + "|" + strXml.replace("New", "Front");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
			dos.write(strPages.getBytes("UTF-8"));
		}
		Response r = b.post("BookEdit", "Cmd", "SubmitPrints", "RefID", strId, "InitPgs", "2," + astr[0] + "," + astr[1], "fmt", "ZXML",
				"Pages", Base64.getEncoder().encodeToString(bos.toByteArray()));
		String strNew = TestApp.query("select PrintPageID from PxPrintPage where RefID=? and LayoutID='201'", strId);
		assertEquals("0=3," + strNew + ",N," + astr[0] + ",U," + astr[1] + ",D", r.text());
		assertEquals(strNew + "," + astr[0] + "," + astr[2], pages("PrintPageID", strId));
		assertTrue(xml(astr[0]).contains("Front"));

		r = b.post("BookEdit", "Cmd", "SubmitPrints", "RefID", strId, "InitPgs", "0", "Pages", "2|201|0|" + strXml);
		assertTrue(error(b, r).contains("Inconsistent page count in Pages parameter: expected 7 elements but found 4"));

		String strOtherPage = pages("PrintPageID", album(b, "C")).split(",")[0];
		r = b.post("BookEdit", "Cmd", "SubmitPrints", "RefID", strId, "InitPgs", "1," + strOtherPage, "Pages", "0");
		assertTrue(error(b, r).contains("No page with ID=" + strOtherPage + " was found in Book " + strId));
		assertTrue(xml(strOtherPage).contains("Trip"));
	}

	@Test
	public void commandWithoutHandlerGoesToWebServer() throws Exception {
		Response r = TestApp.signedUpUser().get("BookEdit", "Cmd", "GetAlbumList");
		assertEquals(404, r.status);
		assertEquals("No handler for command GetAlbumList", r.text());
	}
}
