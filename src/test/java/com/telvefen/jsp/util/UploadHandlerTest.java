/*
 * Sends multipart uploads through TestApp.upload and checks the Image rows, the stored files and
 * the status page. It also checks refusals for an unknown user, another user's folder and a script
 * extension. The last test calls UploadHandler.GetUploadId directly. Each test signs up its own
 * users and folder.
 */
package com.telvefen.jsp.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class UploadHandlerTest {
	@Test
	public void uploadedPicturesAreStoredInTheFolderAndShownOnTheStatusPage() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Up");
		byte[] abyJpeg = TestApp.picture("jpeg", 30, 20), abyPng = TestApp.picture("png", 10, 10);
		// Two files go in one upload: one name has a space and an upper-case extension, the other
		// is plain lower case.
		Response r = TestApp.upload(b, b.uid, strFid, "Sea View.JPG", abyJpeg, "beach.png", abyPng);
		assertEquals(200, r.status);
		String strPath = TestApp.query("select Path from Image where ImageID=?", TestApp.imageId(strFid, "Sea View.JPG"));
		String strFolderPath = TestApp.query("select Path from Folder where FolderID=?", strFid);
		// The stored file is img_ plus digits under the folder's Path, with the extension
		// lower-cased, so Sea View.JPG is stored as img_<digits>.jpg.
		assertTrue(strPath.matches(strFolderPath + "/img_\\d+\\.jpg"), strPath);
		// The stored bytes must equal the uploaded ones, so the picture is stored unchanged.
		assertArrayEquals(abyJpeg, Files.readAllBytes(new File(TestApp.userBaseDir, strPath).toPath()));
		// The caption is the user's file name without its extension, keeping the space.
		assertEquals("Sea View", TestApp.query("select Caption from Image where FolderID=? and OriginalFileName='Sea View.JPG'", strFid));
		assertEquals("beach", TestApp.query("select Caption from Image where FolderID=? and OriginalFileName='beach.png'", strFid));
		assertTrue(r.text().contains("<td>Sea View.JPG</td><td>" + abyJpeg.length + "</td><td>http://localhost/userdata/" + strPath + "</td>"), r.text());
		assertTrue(r.text().contains("<td>beach.png</td>"));
	}

	@Test
	public void unknownUserIsRefused() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Up");
		// The folder belongs to the signed-up user, so only the unknown user ID can cause the 403,
		// and no Image row may follow.
		assertEquals(403, TestApp.upload(b, "NOSUCHUSER", strFid, "x.png", TestApp.picture("png", 2, 2)).status);
		assertNull(TestApp.imageId(strFid, "x.png"));
	}

	@Test
	public void pictureNamedWithAScriptExtensionIsStoredWithoutIt() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Up");
		byte[] abyPng = TestApp.picture("png", 10, 10);
		assertEquals(200, TestApp.upload(b, b.uid, strFid, "Kids.jsp", abyPng).status);
		String strPath = TestApp.query("select Path from Image where ImageID=?", TestApp.imageId(strFid, "Kids.jsp"));
		// The .jsp extension is dropped entirely, leaving img_ plus digits with no extension,
		// while the bytes are still stored unchanged.
		assertTrue(strPath.matches(".*/img_\\d+"), strPath);
		assertArrayEquals(abyPng, Files.readAllBytes(new File(TestApp.userBaseDir, strPath).toPath()));
	}

	@Test
	public void folderOfAnotherUserIsRefused() throws Exception {
		Browser b = TestApp.signedUpUser(), other = TestApp.signedUpUser();
		String strFid = TestApp.folder(other, "Theirs");
		// The status is not checked; only the absence of an Image row in the other user's folder
		// is.
		TestApp.upload(b, b.uid, strFid, "x.png", TestApp.picture("png", 2, 2));
		assertNull(TestApp.imageId(strFid, "x.png"));
	}

	@Test
	public void uploadsStartedOneAfterAnotherGetDifferentIds() throws Exception {
		UploadHandler h = new UploadHandler();
		// Two calls with the same user and partner data must still give different IDs.
		assertNotEquals(h.GetUploadId("u", "f"), h.GetUploadId("u", "f"));
	}
}
