/*
 * Posts ShareFolder and ShareBook commands to SchemaAction as a signed-up user. It then checks
 * with SQL the ShareSet row, the FolderShare or AlbumShare rows for each entry, the redirect, and
 * the SSID cookie that names the new set. Each test builds its own users, entries, folders and
 * books, so the tests share no state.
 */
package com.telvefen.jsp.servlet.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class ShareTest {
	@Test
	public void shareFolderMakesASetWithOneShareAnEntryAndSetsSSID() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strE1 = TestApp.entry(b, "f1@example.com"), strE2 = TestApp.entry(b, "f2@example.com");
		String strFid = TestApp.folder(b, "Trip");
		// Both entry IDs go in one comma-separated EntryIDs value, and the next assertion expects
		// the redirect to end at the page given as Referer.
		Response r = b.post("SchemaAction", "Cmd", "ShareFolder", "FolderID", strFid, "EntryIDs", strE1 + "," + strE2,
				"Greeting", "Hi all", "Subject", "Pictures", "Referer", "UserHome.jsp");
		assertTrue(r.header("Location").endsWith("UserHome.jsp"));
		// The SSID cookie value is used below as the ShareSetID, so it must name the set this post
		// created.
		String strSet = r.cookie("SSID");
		// The sharing user's ID and the Greeting, stored as Message, are joined with a space so
		// that one query checks both.
		assertEquals(b.uid + " Hi all", TestApp.query("select SiteUserID || ' ' || Message from ShareSet where ShareSetID=?", strSet));
		// ExpireDate must be null because no Expires value was posted, and the count of 2 means
		// exactly one FolderShare row for each entry.
		assertEquals("2", TestApp.query("select count(*) from FolderShare where ShareSetID=? and FolderID=? and ExpireDate is null"
				+ " and EntryID in (?,?)", strSet, strFid, strE1, strE2));
	}

	@Test
	public void shareBookKeepsTheExpiry() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strE = TestApp.entry(b, "b1@example.com");
		String strBid = TestApp.book(b, "Summer");
		// Expires is posted as 4102444800 and must be stored as a Timestamp of 4102444800 * 1000 =
		// 4102444800000 milliseconds, so the value is read as seconds.
		Response r = b.post("SchemaAction", "Cmd", "ShareBook", "BookID", strBid, "EntryIDs", strE, "Expires", "4102444800", "Subject", "Book");
		assertEquals("1", TestApp.query("select count(*) from AlbumShare where ShareSetID=? and AlbumID=? and EntryID=? and ExpireDate=?",
				r.cookie("SSID"), strBid, strE, new Timestamp(4102444800000L)));
	}

	@Test
	public void othersEntriesFoldersAndBooksAreRefused() throws Exception {
		Browser b = TestApp.signedUpUser(), other = TestApp.signedUpUser();
		String strE = TestApp.entry(b, "r1@example.com"), strOtherE = TestApp.entry(other, "r2@example.com");
		// Each row gives the command, the ID parameter, a folder or book ID, an entry sent after
		// the user's own, and the text the error page must show. The first two rows mix in the
		// other user's entry, and the last two offer the other user's folder or book.
		String[][] aCases = {
			{"ShareFolder", "FolderID", TestApp.folder(b, "Mine"), strOtherE, "does not belong to the authenticated user"},
			{"ShareBook", "BookID", TestApp.book(b, "Mine"), strOtherE, "does not belong to the authenticated user"},
			{"ShareFolder", "FolderID", TestApp.folder(other, "Theirs"), strE, "is not owned by the authenticated user"},
			{"ShareBook", "BookID", TestApp.book(other, "Theirs"), strE, "is not owned by the authenticated user"}};
		for (String[] c : aCases) {
			Response r = b.post("SchemaAction", "Cmd", c[0], c[1], c[2], "EntryIDs", strE + "," + c[3], "Subject", "x");
			assertTrue(r.header("Location").endsWith("Error.jsp"));
			assertTrue(b.get("Error.jsp").text().contains(c[4]), c[4]);
		}
		// No ShareSet row may exist for the user afterwards, so no refused request may leave a
		// partial set behind, even though each one carried a valid entry.
		assertEquals("0", TestApp.query("select count(*) from ShareSet where SiteUserID=?", b.uid));
	}
}
