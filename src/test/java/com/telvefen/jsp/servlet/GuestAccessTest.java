/*
 * Tests guest links to shared content. An owner shares a folder or a book with a new address-book
 * entry, and a fresh anonymous Browser opens GuestAccess with the share id as FS or BS plus a Dest
 * page. Helpers post the share and find its id through the SSID cookie. They also edit share rows
 * directly to make shares that are deleted, expired, orphaned or pointed at another user's entry.
 * Valid shares must render the shared content. Each broken share, and each listed unsafe Dest,
 * must redirect to Login.jsp instead.
 */
package com.telvefen.jsp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class GuestAccessTest {
	/**
	 * This counter is shared by every share call and never reset, so each share goes to a new
	 * guest address: guest1, guest2 and so on.
	 */
	private static int iGuest;

	/** Shares a Folder or Book of b with a new entry (Expires may be blank) and gives the share's id. */
	private static String share(Browser b, String strKind, String strId, String strExpires) throws Exception {
		// strKind must be Folder or Book, because it builds both the command (ShareFolder,
		// ShareBook) and the id parameter name (FolderID, BookID). The new ShareID is then looked
		// up through the ShareSetID that the response sets in the SSID cookie.
		Response r = b.post("SchemaAction", "Cmd", "Share" + strKind, strKind + "ID", strId, "Expires", strExpires, "Subject", "x",
				"EntryIDs", TestApp.entry(b, "guest" + (++iGuest) + "@example.com"));
		return TestApp.query("select ShareID from " + table(strKind) + " where ShareSetID=?", r.cookie("SSID"));
	}

	private static String table(String strKind) {
		// Any kind other than Folder maps to AlbumShare, which is where Book shares are kept.
		return strKind.equals("Folder") ? "FolderShare" : "AlbumShare";
	}

	private static void update(String strSql, String... aArgs) throws Exception {
		try (Connection con = TestApp.db(); PreparedStatement stmt = con.prepareStatement(strSql)) {
			// Each argument is bound as a string to placeholders 1 to n, in order.
			for (int i = 0; i < aArgs.length; i++) stmt.setString(i + 1, aArgs[i]);
			stmt.executeUpdate();
		}
	}

	@Test
	public void guestOfAFolderSeesItsPictures() throws Exception {
		Browser owner = TestApp.signedUpUser();
		String strFid = TestApp.folder(owner, "Beach days");
		// The picture row is inserted directly with a fixed id, so the guest page can be searched
		// for that id's GetImage link.
		update("insert into Image (ImageID,FolderID,Path,Caption,Deleted) values ('GUESTPIC0001',?,'x/sand.jpg','Sand',0)", strFid);
		Response r = new Browser().get("GuestAccess", "FS", share(owner, "Folder", strFid, ""), "Dest", "GuestView.jsp");
		assertEquals(200, r.status);
		assertTrue(r.text().contains("Beach days"));
		// The link is matched with &amp; because it appears HTML-escaped in the page.
		assertTrue(r.text().contains("ImageEdit?Cmd=GetImage&amp;ID=GUESTPIC0001"));
	}

	@Test
	public void guestsOfBooksSeeTheirBooksPages() throws Exception {
		Browser owner = TestApp.signedUpUser();
		String strRoad = TestApp.book(owner, "Road trip"), strLake = TestApp.book(owner, "Lake");
		String strText = new Browser().get("GuestAccess", "BS", share(owner, "Book", strRoad, ""), "Dest", "GuestView.jsp").text();
		assertTrue(strText.contains("Road trip"));
		// Counts the page links as the number of split pieces minus one. Four are expected for the
		// shared book.
		assertEquals(4, strText.split("BookEdit\\?Cmd=RenderPrintPage").length - 1);
		strText = new Browser().get("GuestAccess", "BS", share(owner, "Book", strLake, ""), "Dest", "GuestView.jsp").text();
		// A share of the second book shows that book alone, not the first one.
		assertTrue(strText.contains("Lake") && !strText.contains("Road trip"));
	}

	@Test
	public void deletedExpiredOrMismatchedSharesGoToLogin() throws Exception {
		Browser owner = TestApp.signedUpUser(), other = TestApp.signedUpUser();
		for (String strKind : new String[] {"Folder", "Book"}) {
			String strId = strKind.equals("Folder") ? TestApp.folder(owner, "Private") : TestApp.book(owner, "Private");
			String strDeleted = share(owner, strKind, strId, "");
			update("update " + table(strKind) + " set Deleted=1 where ShareID=?", strDeleted);
			// A share posted with Expires set to 1 is expected to be expired already.
			String strExpired = share(owner, strKind, strId, "1");
			String strEntryGone = share(owner, strKind, strId, "");
			// Deleting the share's address-book entry leaves a share whose recipient is gone.
			owner.post("SchemaAction", "Cmd", "DeleteAddressBookEntry", "EntryID",
					TestApp.query("select EntryID from " + table(strKind) + " where ShareID=?", strEntryGone));
			String strMismatch = share(owner, strKind, strId, "");
			// Points the share at an entry belonging to another user, so the entry and the share's
			// owner no longer match.
			update("update " + table(strKind) + " set EntryID=? where ShareID=?", TestApp.entry(other, "o@example.com"), strMismatch);
			for (String strShare : new String[] {strDeleted, strExpired, strEntryGone, strMismatch}) {
				Browser guest = new Browser();
				// The parameter is FS or BS, taken from the first letter of the kind.
				Response r = guest.get("GuestAccess", strKind.substring(0, 1) + "S", strShare, "Dest", "GuestView.jsp");
				assertTrue(r.header("Location").endsWith("/Login.jsp"));
				// Even after the redirect, the guest's session must not show the private content.
				assertFalse(guest.get("GuestView.jsp").text().contains("Private"));
			}
		}
	}

	@Test
	public void destIntoWebInfMetaInfOrOutOfTheAppGoesToLogin() throws Exception {
		Browser owner = TestApp.signedUpUser();
		String strShare = share(owner, "Folder", TestApp.folder(owner, "Open"), "");
		// Covers WEB-INF, META-INF written with a leading slash in lower case, two escapes out
		// through .., and a percent-encoded slash.
		for (String strDest : new String[] {"WEB-INF/web.xml", "/meta-inf/MANIFEST.MF", "../etc/passwd", "a/../../x", "WEB-INF%2fweb.xml"}) {
			assertTrue(new Browser().get("GuestAccess", "FS", strShare, "Dest", strDest).header("Location").endsWith("/Login.jsp"), strDest);
		}
		// The same share with a plain Dest succeeds, which shows the refusals above come from Dest
		// alone.
		assertEquals(200, new Browser().get("GuestAccess", "FS", strShare, "Dest", "GuestView.jsp").status);
	}
}
