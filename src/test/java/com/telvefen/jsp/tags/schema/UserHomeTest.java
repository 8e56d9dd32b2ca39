/*
 * Signs up one user in setUp with a folder, an Image row inserted by SQL, an address book entry
 * and a book. It then renders UserHome.jsp and checks the lists, filters, command forms, uploader
 * form and share list, plus the redirect to Login.jsp when no usable user is given. The static
 * Browser and folder ID are shared by every test. Some tests add state to that user, such as an
 * edited book or shares, which later tests may see.
 */
package com.telvefen.jsp.tags.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

/** UserHome.jsp: the schema, logic and client tags over a user with a folder, a picture, a book and an address. */
public class UserHomeTest {
	/**
	 * Set once in setUp; every test except the empty-list and login tests reads this user's page.
	 */
	static Browser b;
	static String strFid;

	@BeforeAll
	static void setUp() throws Exception {
		b = TestApp.signedUpUser();
		b.post("SchemaAction", "Cmd", "CreateFolder", "FolderName", "Beach");
		// This is the user's only folder at this point, so the single-value query gives its ID.
		strFid = TestApp.query("select FolderID from Folder where SiteUserID=?", b.uid);
		// The ImageID is built from the user ID so each signed-up user gets a distinct row. Only
		// the row is written; no file is stored at x/wave.jpg.
		try (Connection con = TestApp.db(); PreparedStatement st = con.prepareStatement("insert into Image "
				+ "(ImageID,FolderID,Path,OriginalFileName,Caption,CreateTime,LastModified) values (?,?,'x/wave.jpg','wave.jpg','Big wave',now(),now())")) {
			st.setString(1, "I" + b.uid);
			st.setString(2, strFid);
			st.executeUpdate();
		}
		b.post("SchemaAction", "Cmd", "CreateAddressBookEntry", "DisplayName0", "Bo", "EmailAddress0", "bo@example.com");
		b.post("SchemaAction", "Cmd", "CreateBook", "BookTitle", "Trip", "PackageID", "10");
	}

	static String bookId() throws Exception {
		// Books live in PxAlbum under the engine user, so the lookup goes through
		// SiteUser.PxUserID instead of SiteUserID.
		return TestApp.query("select AlbumID from PxAlbum a, SiteUser u where a.UserID=u.PxUserID and u.SiteUserID=?", b.uid);
	}

	@Test
	public void listsFoldersPicturesBooksPagesAndAddresses() throws Exception {
		String s = b.get("UserHome.jsp").text();
		assertTrue(s.contains("<h3>Beach</h3>") && s.contains("Big wave") && s.contains("<h3>Trip</h3>") && s.contains("value=\"Bo\""));
		// Splitting on the marker counts its occurrences: exactly four EditPage form values must
		// appear.
		assertEquals(4, s.split("value=\"EditPage\"").length - 1);
		// The Caption filter matches part of a caption: wav finds Big wave, while zzz gives no
		// found entry.
		assertTrue(b.get("UserHome.jsp", "Caption", "wav").text().contains("<p class=\"found\">Big wave</p>"));
		assertFalse(b.get("UserHome.jsp", "Caption", "zzz").text().contains("class=\"found\""));
		// Category Album keeps the book, while Card filters it out and the empty-books message
		// appears instead.
		assertTrue(b.get("UserHome.jsp", "Category", "Album").text().contains("<h3>Trip</h3>"));
		s = b.get("UserHome.jsp", "Category", "Card").text();
		assertTrue(s.contains("No books.") && !s.contains("<h3>Trip</h3>"));
	}

	@Test
	public void emptyListsShowTheirMessages() throws Exception {
		String s = TestApp.signedUpUser().get("UserHome.jsp").text();
		assertTrue(s.contains("You have no folders yet.") && s.contains("No books.") && s.contains("Your address book is empty."));
	}

	@Test
	public void offersAFormForEachCommand() throws Exception {
		// The book is opened for editing before the page is read, so the forms are collected with
		// an edited book in place.
		b.post("BookEdit", "Cmd", "EditBook", "BookID", bookId());
		String s = b.get("UserHome.jsp").text();
		Set<String> cmds = new TreeSet<String>();
		// Each form is recorded as action/Cmd from its action attribute and the hidden Cmd input
		// that directly follows it. The set must match exactly, so any added or dropped form fails
		// the test.
		Matcher m = Pattern.compile("action=\"(\\w+)\"><input type=\"hidden\" name=\"Cmd\" value=\"(\\w+)\"").matcher(s);
		while (m.find()) cmds.add(m.group(1) + "/" + m.group(2));
		assertEquals(new TreeSet<String>(Arrays.asList("BookEdit/CreateBook", "BookEdit/CreateCalendar", "BookEdit/CreateCard", "BookEdit/EditBook",
				"BookEdit/EditPage", "BookEdit/SaveSession", "BookEdit/SetBookOptions", "SchemaAction/CreateAddressBookEntry", "SchemaAction/CreateBook",
				"SchemaAction/CreateFolder", "SchemaAction/CreateSession", "SchemaAction/DeleteAddressBookEntry", "SchemaAction/DeleteBook",
				"SchemaAction/DeleteFolder", "SchemaAction/DeleteImage", "SchemaAction/DeletePage", "SchemaAction/EditAddressBookEntry",
				"SchemaAction/EditBook", "SchemaAction/MoveImage", "SchemaAction/RenameBook", "SchemaAction/RenameFolder", "SchemaAction/RenameImage",
				"SchemaAction/ReorderPages", "SchemaAction/ShareBook", "SchemaAction/ShareFolder")), cmds);
		// The two print page commands appear as links, with &amp; as the HTML-escaped separator in
		// the query string.
		assertTrue(s.contains("BookEdit?Cmd=RenderPrintPage&amp;ID=") && s.contains("BookEdit?Cmd=GetPrintPageXML&amp;ID="));
	}

	@Test
	public void uploaderControlShowsItsHtmlForm() throws Exception {
		String s = b.get("UserHome.jsp").text();
		assertTrue(s.contains("<form method=\"post\" action=\"Upload\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"UserId\" value=\"" + b.uid + "\">"));
		// The PartnerData select offers the user's folder, with its ID as the option value, as the
		// target of the upload.
		assertTrue(s.contains("<select name=\"PartnerData\"><option value=\"" + strFid + "\">Beach</option>") && s.contains("name=\"File1\""));
	}

	@Test
	public void listsTheSharesOfTheShareSetJustMade() throws Exception {
		String strEntry = TestApp.query("select EntryID from AddressBookEntry where SiteUserID=?", b.uid);
		// The page shows the latest share set only: first the folder share, then after the book
		// share the folder line must be gone.
		b.post("SchemaAction", "Cmd", "ShareFolder", "FolderID", strFid, "EntryIDs", strEntry, "Subject", "Look");
		assertTrue(b.get("UserHome.jsp").text().contains("<p class=\"share\">Folder Beach with Bo</p>"));
		b.post("SchemaAction", "Cmd", "ShareBook", "BookID", bookId(), "EntryIDs", strEntry, "Subject", "Look");
		String s = b.get("UserHome.jsp").text();
		assertTrue(s.contains("<p class=\"share\">Book Trip with Bo</p>") && !s.contains("Folder Beach with"));
	}

	@Test
	public void userTagSendsARequestWithNoUserToLogin() throws Exception {
		Browser u = TestApp.signedUpUser();
		// A Browser with no signed-in user gets a 302 to Login.jsp, as does an unknown UID.
		Response r = new Browser().get("UserHome.jsp");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("/Login.jsp"));
		assertTrue(new Browser().get("UserHome.jsp", "UID", "nobody").header("Location").endsWith("/Login.jsp"));
		// going on as an existing user takes the user's password too
		assertTrue(new Browser().get("UserHome.jsp", "UID", u.uid).header("Location").endsWith("/Login.jsp"));
		// The name and password checked here are the ones this test expects every user from
		// TestApp.signedUpUser to have.
		assertTrue(new Browser().get("UserHome.jsp", "UID", u.uid, "Password", "secret").text().contains("Welcome Ann"));
	}
}
