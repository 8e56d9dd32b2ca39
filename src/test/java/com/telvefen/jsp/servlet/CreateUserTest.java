/*
 * Drives the CreateUser sign-up command through a Browser and checks what it leaves behind in the
 * database, on disk and in rendered pages. The first test follows one good sign-up from the
 * redirect and UID cookie to the linked SiteUser and PxUser rows, the user's directory and the
 * welcome text. The second test checks that a blank field or mismatched passwords redirect to the
 * error page with a matching message.
 */
package com.telvefen.jsp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class CreateUserTest {
	@Test
	public void signUpCreatesUserMappingFolderAndCookie() throws Exception {
		Browser b = new Browser();
		// The last name has an apostrophe and a hyphen. The stored Path is expected to begin with
		// oharasmith, so both marks are dropped and the name is lowercased.
		Response r = b.post("SchemaAction", "Cmd", "CreateUser", "PartnerCode", "PixJSP", "EmailAddress", "kim@example.com",
				"Password", "pw", "Password2", "pw", "FirstName", "Kim", "LastName", "O'Hara-Smith", "Referer", "UserHome.jsp");
		assertEquals(302, r.status);
		assertTrue(r.header("Location").endsWith("UserHome.jsp"));
		// The UID cookie holds the new SiteUserID, and each query below is keyed by it.
		String strUid = r.cookie("UID");
		assertNotNull(strUid);
		assertEquals("Kim", TestApp.query("select FirstName from SiteUser where SiteUserID=?", strUid));
		String strPxUserId = TestApp.query("select PxUserID from SiteUser where SiteUserID=?", strUid);
		// The link runs both ways: SiteUser.PxUserID names a PxUser row whose PartnerUserID is the
		// SiteUserID again. The id is passed as an Integer, not a String.
		assertEquals(strUid, TestApp.query("select PartnerUserID from PxUser where UserID=?", Integer.valueOf(strPxUserId)));
		String strPath = TestApp.query("select Path from SiteUser where SiteUserID=?", strUid);
		assertTrue(strPath.startsWith("oharasmith"));
		assertTrue(new File(TestApp.userBaseDir, strPath).isDirectory());
		assertTrue(b.get("UserHome.jsp").text().contains("Welcome Kim O'Hara-Smith"));
	}

	@Test
	public void blankFieldOrPasswordMismatchEndsOnErrorPage() throws Exception {
		Browser b = new Browser();
		// Only FirstName is blank, so the error can come from that field alone. No Referer is sent
		// here.
		Response r = b.post("SchemaAction", "Cmd", "CreateUser", "PartnerCode", "PixJSP", "EmailAddress", "a@example.com",
				"Password", "pw", "Password2", "pw", "FirstName", "", "LastName", "Lee");
		assertTrue(r.header("Location").endsWith("Error.jsp"));
		assertTrue(b.get("Error.jsp").text().contains("FirstName cannot be blank"));

		// This form differs from a valid one only in Password2, so it tests the match check by
		// itself.
		r = b.post("SchemaAction", "Cmd", "CreateUser", "PartnerCode", "PixJSP", "EmailAddress", "a@example.com",
				"Password", "pw", "Password2", "other", "FirstName", "Al", "LastName", "Lee");
		assertTrue(r.header("Location").endsWith("Error.jsp"));
		assertTrue(b.get("Error.jsp").text().contains("Password and Password2 don't match"));
	}
}
