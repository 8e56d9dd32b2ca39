/*
 * Tests the book commands of SchemaAction: create, edit, rename, reorder pages, delete a page and
 * delete a book. The action helper posts each command with Referer Books.jsp. It returns an empty
 * string when the answer redirects back to Books.jsp, and otherwise the text of the error page, so
 * each test asserts either success or a message. Page order and layouts are read through pages,
 * and the results are compared as comma-separated lists.
 */
package com.telvefen.jsp.servlet.schema;

import static com.telvefen.jsp.servlet.BookEditServletTest.pages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class BookActionsTest {
	/** Posts a book action with Referer Books.jsp; a Location other than Books.jsp is returned as the Error page's text. */
	static String action(Browser b, String... aParams) throws Exception {
		// Copies the parameters with two extra slots, so Referer Books.jsp is always added last.
		String[] a = java.util.Arrays.copyOf(aParams, aParams.length + 2);
		a[aParams.length] = "Referer";
		a[aParams.length + 1] = "Books.jsp";
		Response r = b.post("SchemaAction", a);
		// An empty string means success. Any other result is the error page text, which tests can
		// search for a message.
		return r.header("Location").endsWith("/Books.jsp") ? "" : b.get("Error.jsp").text();
	}

	/** Creates a book of package 10 (cover and three pages) captioned "My trip"; gives the id of the user's book titled strTitle. */
	static String book(Browser b, String strTitle) throws Exception {
		// The title sent is always Trip, and a second book gets Trip(1). Callers therefore pass
		// the title they expect the new book to receive.
		assertEquals("", action(b, "Cmd", "CreateBook", "BookTitle", "Trip", "PackageID", "10", "Caption", "My trip"));
		return TestApp.query("select a.AlbumID from PxAlbum a, SiteUser u where u.SiteUserID=? and a.UserID=u.PxUserID and a.Description=?",
				b.uid, strTitle);
	}

	@Test
	public void createBookMakesPackagePagesWithCaptionAndUniqueTitle() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		// Package 10 gives layout 100 for the cover and 101 for each of the three pages, in page
		// order.
		assertEquals("100,101,101,101", pages("LayoutID", strId));
		for (String strPage : pages("PrintPageID", strId).split(","))
			assertTrue(TestApp.query("select LayoutXML from PxPrintPage where PrintPageID=?", strPage).contains(">My trip</TextFrame>"));
		// A second book with the same title gets the same pages under the unique title Trip(1).
		assertEquals("100,101,101,101", pages("LayoutID", book(b, "Trip(1)")));
	}

	@Test
	public void editBookAcceptsOwnBookAndRefusesOthers() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		assertEquals("", action(b, "Cmd", "EditBook", "BookID", strId));
		// Another user editing the book gets the ownership error.
		assertTrue(action(TestApp.signedUpUser(), "Cmd", "EditBook", "BookID", strId).contains("not owned by the authenticated user"));
	}

	@Test
	public void renameBookSetsTitle() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		assertEquals("", action(b, "Cmd", "RenameBook", "BookID", strId, "BookTitle", "Lakes"));
		assertEquals("Lakes", TestApp.query("select Description from PxAlbum where AlbumID=?", strId));
	}

	@Test
	public void reorderPagesPutsListedFirstAndRefusesRepeatedOrForeignPages() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		String[] p = pages("PrintPageID", strId).split(",");
		// Only two pages are listed. They come first, and the unlisted pages keep their old
		// relative order, so the result is p3, p1, p0, p2.
		assertEquals("", action(b, "Cmd", "ReorderPages", "BookID", strId, "PageOrder", p[3] + "," + p[1]));
		String strOrder = p[3] + "," + p[1] + "," + p[0] + "," + p[2];
		assertEquals(strOrder, pages("PrintPageID", strId));

		// Listing the same page twice is refused.
		assertTrue(action(b, "Cmd", "ReorderPages", "BookID", strId, "PageOrder", p[0] + "," + p[0]).contains("PageID " + p[0]
				+ " is specified in the ordering more than once"));
		String strOther = pages("PrintPageID", book(b, "Trip(1)")).split(",")[0];
		// A page from another book is refused, even though the same user owns that book.
		assertTrue(action(b, "Cmd", "ReorderPages", "BookID", strId, "PageOrder", p[0] + "," + strOther).contains("PageID " + strOther
				+ " does not belong to book " + strId));
		// Both refused reorders left the order unchanged.
		assertEquals(strOrder, pages("PrintPageID", strId));
	}

	@Test
	public void deletePageRemovesPage() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		String[] p = pages("PrintPageID", strId).split(",");
		assertEquals("", action(b, "Cmd", "DeletePage", "PageID", p[1]));
		// The remaining pages keep their order.
		assertEquals(p[0] + "," + p[2] + "," + p[3], pages("PrintPageID", strId));
	}

	@Test
	public void deleteBookMarksDeletedOrErases() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = book(b, "Trip");
		assertEquals("", action(b, "Cmd", "DeleteBook", "BookID", strId));
		// DeleteBook without Erase only sets Status to 2.
		assertEquals("2", TestApp.query("select Status from PxAlbum where AlbumID=?", strId));
		assertEquals("", action(b, "Cmd", "DeleteBook", "BookID", strId, "Erase", "1"));
		assertNull(TestApp.query("select AlbumID from PxAlbum where AlbumID=?", strId));
		// With Erase, the book row and its pages are both removed.
		assertNull(pages("PrintPageID", strId));
	}
}
