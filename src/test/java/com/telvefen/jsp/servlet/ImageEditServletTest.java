/*
 * Tests the ImageEdit servlet against one shared editing session. Setup signs up a user, uploads a
 * 120x80 PNG into a folder, starts a session with CreateSession and finds its SessionID. The tests
 * then fetch the picture in other sizes and formats, read its rendered size, and write and expand
 * compact journals into the session's JournalXML. They also save an edited copy into the folder,
 * and check that other users and unauthenticated requests get empty answers or the login page.
 * Several tests write to the same session, so each one sets the journal it checks, or compares the
 * journal before and after.
 */
package com.telvefen.jsp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class ImageEditServletTest {
	private static Browser b;
	/**
	 * These fields are set once by editPicture and read by every test, so the tests share one
	 * folder, picture and session.
	 */
	private static String strFid, strIid, strSid;

	/** A user with a folder holding a 120x80 picture, editing it in a session. */
	@BeforeAll
	public static void editPicture() throws Exception {
		b = TestApp.signedUpUser();
		strFid = TestApp.folder(b, "Edit");
		TestApp.upload(b, b.uid, strFid, "pic.png", TestApp.picture("png", 120, 80));
		strIid = TestApp.imageId(strFid, "pic.png");
		Response r = b.post("SchemaAction", "Cmd", "CreateSession", "FID", strFid, "IID", strIid);
		assertTrue(r.header("Location").endsWith("/EditImage.jsp"));
		// The session is found by an ImageURL built from the picture's stored Path. max takes the
		// newest session if there is more than one.
		strSid = TestApp.query("select max(SessionID) from PxSession where ImageURL=?",
				"http://localhost/userdata/" + TestApp.query("select Path from Image where ImageID=?", strIid));
	}

	private static BufferedImage image(Response r) throws Exception {
		// Decodes the response body in whatever image format it was sent.
		return ImageIO.read(new ByteArrayInputStream(r.body));
	}

	@Test
	public void editPageShowsTheSessionPictureAndItsForms() throws Exception {
		String strPage = b.get("EditImage.jsp").text();
		// The edit page reports the original 120 x 80 size.
		assertTrue(strPage.contains("Picture size: 120 x 80"), strPage);
		// The link appears HTML-escaped, so &amp; is matched.
		assertTrue(strPage.contains("ImageEdit?Cmd=GetEditedImage&amp;SID=" + strSid));
		assertTrue(strPage.contains("value=\"SetSessionJournal\"") && strPage.contains("name=\"IID\" value=\"" + strIid + "\""));
	}

	@Test
	public void getImageGivesThePictureAtTheAskedSizeAndFormat() throws Exception {
		// A height of -1 keeps the aspect ratio: 120x80 scaled to width 60 gives 60x40. Without
		// Fmt the answer is JPEG.
		Response r = b.get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "width", "60", "height", "-1");
		assertEquals("image/jpeg", r.header("Content-Type"));
		assertEquals(60, image(r).getWidth());
		assertEquals(40, image(r).getHeight());
		// Fmt PNG switches the content type to image/png.
		r = b.get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "width", "30", "height", "30", "Fmt", "PNG");
		assertEquals("image/png", r.header("Content-Type"));
		assertEquals(30, image(r).getHeight());
	}

	@Test
	public void getRenderedImageInfoGivesTheRenderedSize() throws Exception {
		// Asking for height 40 of a 120x80 picture gives a width of 120*40/80 = 60.
		Response r = b.get("ImageEdit", "Cmd", "GetRenderedImageInfo", "ID", strIid, "height", "40");
		assertEquals("<ImageInfo><PixelWidth>60</PixelWidth><PixelHeight>40</PixelHeight></ImageInfo>", r.text());
	}

	@Test
	public void setSessionJournalStoresTheExpandedJournal() throws Exception {
		// g becomes convertGray, and c with four fractions becomes crop, where 0.1,0.2,0.5,0.25
		// are stored as positions 10,20 and sizes 50,25 with 10000 units. t10,20 becomes
		// toneAdjust with brightness 10 and contrast 20. A 204 means no body comes back.
		Response r = b.post("ImageEdit", "Cmd", "SetSessionJournal", "SID", strSid, "Jnl", "gc0.1,0.2,0.5,0.25;t10,20;");
		assertEquals(204, r.status);
		assertEquals("<Journal><JournalItem Type='convertGray'/><JournalItem Type='crop'><XUnits>10000</XUnits><YUnits>10000</YUnits>"
				+ "<XPosition>10</XPosition><YPosition>20</YPosition><XSize>50</XSize><YSize>25</YSize></JournalItem>"
				+ "<JournalItem Type='toneAdjust'><Brightness>10</Brightness><Contrast>20</Contrast></JournalItem></Journal>",
				TestApp.query("select JournalXML from PxSession where SessionID=?", strSid));
	}

	@Test
	public void getEditedImageGivesTheSessionPictureAndItsSize() throws Exception {
		// A Jnl of m replaces the whole stored journal with a single mirror. A width of 30 keeps
		// the ratio, which gives 30x20 and the cookie 30|20.
		Response r = b.get("ImageEdit", "Cmd", "GetEditedImage", "SID", strSid, "Jnl", "m", "width", "30", "height", "-1");
		assertEquals("30|20", r.cookie("PxImageSize"));
		assertEquals(20, image(r).getHeight());
		assertEquals("<Journal><JournalItem Type='mirror'/></Journal>", TestApp.query("select JournalXML from PxSession where SessionID=?", strSid));
	}

	@Test
	public void saveSessionImageAddsACopyToTheFolder() throws Exception {
		// The saved copy is a new Image row captioned pic(1). Its file name gets _1 before the
		// extension, and it keeps the original 120-pixel width.
		Response r = b.post("ImageEdit", "Cmd", "SaveSessionImage", "SID", strSid, "IID", strIid, "FID", strFid, "dest", "UserHome.jsp");
		assertTrue(r.header("Location").endsWith("/UserHome.jsp"));
		String strPath = TestApp.query("select Path from Image where ImageID=?", strIid);
		String strCopy = TestApp.query("select Path from Image where FolderID=? and Caption='pic(1)'", strFid);
		assertEquals(strPath.replace(".png", "_1.png"), strCopy);
		assertEquals(120, ImageIO.read(new File(TestApp.userBaseDir, strCopy)).getWidth());
	}

	@Test
	public void onlyTheOwnerOrASessionOnTheFolderGetsThePicture() throws Exception {
		Browser other = TestApp.signedUpUser();
		Response r = other.get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "width", "10", "height", "10");
		// A refused picture request answers 204 with no body, not an error page.
		assertEquals(204, r.status);
		String strOtherFid = TestApp.folder(other, "Other");
		TestApp.upload(other, other.uid, strOtherFid, "o.png", TestApp.picture("png", 5, 5));
		// Having a session on one's own folder does not unlock pictures in other folders.
		other.post("SchemaAction", "Cmd", "CreateSession", "FID", strOtherFid, "IID", TestApp.imageId(strOtherFid, "o.png"));
		assertEquals(204, other.get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "width", "10", "height", "10").status);
		// An unknown image id also gives 204, even for the owner.
		assertEquals(204, b.get("ImageEdit", "Cmd", "GetImage", "ID", "NOSUCHIMAGE", "width", "10", "height", "10").status);
		assertEquals(204, other.get("ImageEdit", "Cmd", "GetRenderedImageInfo", "ID", strIid, "height", "40").status);
		// a user id in the request counts only with the user's password
		assertEquals(204, new Browser().get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "UID", b.uid, "width", "10", "height", "10").status);
		// With the password secret the UID is accepted, and a picture 10 pixels wide comes back.
		assertEquals(10, image(new Browser().get("ImageEdit", "Cmd", "GetImage", "ID", strIid, "UID", b.uid, "Password", "secret", "width", "10", "height", "10")).getWidth());

		Response rSave = new Browser().post("ImageEdit", "Cmd", "SaveSessionImage", "SID", strSid, "IID", strIid, "FID", strFid, "dest", "UserHome.jsp");
		// Saving needs a logged-in user. With no login, or with a bare UID, it redirects to
		// Login.jsp.
		assertTrue(rSave.header("Location").endsWith("/Login.jsp"));
		rSave = new Browser().post("ImageEdit", "Cmd", "SaveSessionImage", "SID", strSid, "IID", strIid, "FID", strFid, "dest", "UserHome.jsp", "UID", b.uid);
		assertTrue(rSave.header("Location").endsWith("/Login.jsp"));
	}

	@Test
	public void badCompactJournalEndsOnErrorPage() throws Exception {
		String strBefore = TestApp.query("select JournalXML from PxSession where SessionID=?", strSid);
		// A crop with only two numbers fails, and the request redirects to Error.jsp.
		Response r = b.post("ImageEdit", "Cmd", "SetSessionJournal", "SID", strSid, "Jnl", "gc0.1,0.2;");
		assertTrue(r.header("Location").endsWith("/Error.jsp"));
		assertTrue(b.get("Error.jsp").text().contains("Invalid number of parameters in crop specification"));
		// A sharpen item written as h5 is also rejected.
		b.post("ImageEdit", "Cmd", "SetSessionJournal", "SID", strSid, "Jnl", "h5");
		assertTrue(b.get("Error.jsp").text().contains("Invalid sharpen specification in compact journal"));
		// Neither failed call changed the stored journal.
		assertEquals(strBefore, TestApp.query("select JournalXML from PxSession where SessionID=?", strSid));
	}
}
