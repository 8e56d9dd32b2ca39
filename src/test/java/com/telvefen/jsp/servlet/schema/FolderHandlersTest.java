/*
 * Tests the folder commands of SchemaAction, and how its answers are routed. Creating a folder
 * makes a Folder row and a directory under the user's directory, and a repeated name gets unique
 * names. A Referer inside the site becomes the redirect target, an off-site one does not, and a
 * Forward-To page is rendered in place unless it points into WEB-INF. Rename changes the Name.
 * Delete sets Deleted, or with Erase removes the row, its images and the directory.
 */
package com.telvefen.jsp.servlet.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class FolderHandlersTest {
	@Test
	public void createFolderMakesRowAndDirectoryWithUniqueNames() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "My Trip!");
		String strPath = TestApp.query("select Path from Folder where FolderID=?", strFid);
		// My Trip! becomes mytrip: lowercased, with the space and ! dropped. The user's directory
		// is matched as lee with an optional _number suffix.
		assertTrue(strPath.matches("lee(_\\d+)?/mytrip"), strPath);
		assertTrue(new File(TestApp.userBaseDir, strPath).isDirectory());

		Response r = b.post("SchemaAction", "Cmd", "CreateFolder", "FolderName", "My Trip!", "Referer", "UserHome.jsp");
		assertTrue(r.header("Location").endsWith("UserHome.jsp"));
		String strPath2 = TestApp.query("select Path from Folder where SiteUserID=? and Name='My Trip!(1)'", b.uid);
		// A repeated name gets (1) added to its Name, while its directory gets _0 added to the
		// path.
		assertEquals(strPath + "_0", strPath2);
		assertTrue(new File(TestApp.userBaseDir, strPath2).isDirectory());
	}

	@Test
	public void answersGoOnlyToPagesOfTheSite() throws Exception {
		Browser b = TestApp.signedUpUser();
		Response r = b.post("SchemaAction", "Cmd", "CreateFolder", "FolderName", "Away", "Referer", "http://example.org/");
		// An off-site Referer gives a plain 200 answer instead of a redirect.
		assertEquals(200, r.status);
		// send passes the Referer as a real HTTP header rather than a form field. The Location
		// then equals the full site address.
		r = b.send("POST", "SchemaAction", "application/x-www-form-urlencoded", "Cmd=CreateFolder&FolderName=Back".getBytes("UTF-8"),
				new String[] { "Referer", TestApp.base() + "UserHome.jsp" });
		assertEquals(TestApp.base() + "UserHome.jsp", r.header("Location"));
		// Forward-To renders the page in the same answer, so the new folder's name already appears
		// in it.
		assertTrue(b.post("SchemaAction", "Cmd", "CreateFolder", "FolderName", "Here", "Forward-To", "UserHome.jsp").text().contains(">Here<"));
		r = b.post("SchemaAction", "Cmd", "CreateFolder", "FolderName", "Hidden", "Forward-To", "WEB-INF/web.xml");
		// Forward-To into WEB-INF is refused before the command runs, so no folder row is created.
		assertTrue(r.header("Location").endsWith("Error.jsp"));
		assertNull(TestApp.query("select FolderID from Folder where SiteUserID=? and Name='Hidden'", b.uid));
	}

	@Test
	public void renameFolderChangesItsName() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Old");
		b.post("SchemaAction", "Cmd", "RenameFolder", "FID", strFid, "Caption", "New");
		assertEquals("New", TestApp.query("select Name from Folder where FolderID=?", strFid));
	}

	@Test
	public void deleteFolderFlagsOrErases() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Flagged");
		b.post("SchemaAction", "Cmd", "DeleteFolder", "FID", strFid);
		// Without Erase only the Deleted flag is set.
		assertEquals("1", TestApp.query("select Deleted from Folder where FolderID=?", strFid));

		String strFid2 = TestApp.folder(b, "Erased");
		TestApp.upload(b, b.uid, strFid2, "a.png", TestApp.picture("png", 4, 4));
		File dir = new File(TestApp.userBaseDir, TestApp.query("select Path from Folder where FolderID=?", strFid2));
		// Erase removes the row, the images in it and the directory, with its uploaded file.
		b.post("SchemaAction", "Cmd", "DeleteFolder", "FID", strFid2, "Erase", "1");
		assertNull(TestApp.query("select FolderID from Folder where FolderID=?", strFid2));
		assertNull(TestApp.query("select ImageID from Image where FolderID=?", strFid2));
		assertFalse(dir.exists());
	}
}
