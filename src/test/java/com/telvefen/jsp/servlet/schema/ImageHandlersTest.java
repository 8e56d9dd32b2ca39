/*
 * Tests the picture commands of SchemaAction: rename, move or copy between folders, and delete.
 * Each test signs up a user, makes folders and uploads small PNGs, then checks the Image rows and
 * the files under userBaseDir. Copying leaves the source as it was, and moving flags the source
 * row while keeping its file. Erasing removes both the row and the file. The last test has a
 * second user aim each command at the owner's folders and pictures, and checks that nothing
 * changes.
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

public class ImageHandlersTest {
	private static String upload(Browser b, String strFid, String strFileName) throws Exception {
		// Each upload is an 8x6 PNG, and its id is found by folder and file name.
		TestApp.upload(b, b.uid, strFid, strFileName, TestApp.picture("png", 8, 6));
		return TestApp.imageId(strFid, strFileName);
	}

	private static File file(String strImageId) throws Exception {
		// Finds a picture's file under userBaseDir from its Image row's Path.
		return new File(TestApp.userBaseDir, TestApp.query("select Path from Image where ImageID=?", strImageId));
	}

	@Test
	public void renameImageChangesItsCaption() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Pics");
		String strIid = upload(b, strFid, "dog.png");
		b.post("SchemaAction", "Cmd", "RenameImage", "FID", strFid, "IID", strIid, "Caption", "Rex");
		assertEquals("Rex", TestApp.query("select Caption from Image where ImageID=?", strIid));
	}

	@Test
	public void moveImageCopiesMovesOrErases() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFrom = TestApp.folder(b, "From"), strTo = TestApp.folder(b, "To");
		String strCopied = upload(b, strFrom, "a.png"), strMoved = upload(b, strFrom, "b.png"), strErased = upload(b, strFrom, "c.png");
		// The file is resolved now because the row will be gone once it is erased.
		File fErased = file(strErased);
		// Without Move, both ids, joined by a comma, are copied and the sources stay as they were.
		b.post("SchemaAction", "Cmd", "MoveImage", "SFID", strFrom, "DFID", strTo, "IID", strCopied + "," + strMoved);
		// With Move, b is copied to the target a second time, and its source row is flagged
		// Deleted 1 but keeps its file.
		b.post("SchemaAction", "Cmd", "MoveImage", "SFID", strFrom, "DFID", strTo, "IID", strMoved, "Move", "1");
		// Move with Erase drops both the source row and its file.
		b.post("SchemaAction", "Cmd", "MoveImage", "SFID", strFrom, "DFID", strTo, "IID", strErased, "Move", "1", "Erase", "1");

		assertEquals("0", TestApp.query("select Deleted from Image where ImageID=?", strCopied));
		assertEquals("1", TestApp.query("select Deleted from Image where ImageID=?", strMoved));
		assertTrue(file(strMoved).exists());
		assertNull(TestApp.query("select ImageID from Image where ImageID=?", strErased));
		assertFalse(fErased.exists());
		// The target holds four live rows: copies of a and c, and two copies of b.
		assertEquals("4", TestApp.query("select count(*) from Image where FolderID=? and Deleted=0", strTo));
		String strCopy = TestApp.imageId(strTo, "c.png");
		// A copy's caption is its file name without the extension.
		assertEquals("c", TestApp.query("select Caption from Image where ImageID=?", strCopy));
		// The copied file sits in the target folder's own directory and is not empty.
		assertEquals(new File(TestApp.userBaseDir, TestApp.query("select Path from Folder where FolderID=?", strTo)), file(strCopy).getParentFile());
		assertTrue(file(strCopy).length() > 0);
	}

	@Test
	public void deleteImageFlagsOrErases() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strFid = TestApp.folder(b, "Del");
		String strFlagged = upload(b, strFid, "a.png"), strErased = upload(b, strFid, "b.png");
		File fErased = file(strErased);
		b.post("SchemaAction", "Cmd", "DeleteImage", "FID", strFid, "IID", strFlagged);
		b.post("SchemaAction", "Cmd", "DeleteImage", "FID", strFid, "IID", strErased, "Erase", "1");
		assertEquals("1", TestApp.query("select Deleted from Image where ImageID=?", strFlagged));
		// Deleting without Erase keeps the file.
		assertTrue(file(strFlagged).exists());
		assertNull(TestApp.query("select ImageID from Image where ImageID=?", strErased));
		assertFalse(fErased.exists());
	}

	@Test
	public void otherUsersFoldersAndPicturesAreLeftAlone() throws Exception {
		Browser owner = TestApp.signedUpUser(), other = TestApp.signedUpUser();
		String strFid = TestApp.folder(owner, "Mine"), strOtherFid = TestApp.folder(other, "Theirs");
		String strIid = upload(owner, strFid, "a.png");
		// Each command reaches the owner's folder or picture, either directly or paired with the
		// second user's own folder.
		String[][] aCmds = {
			{ "Cmd", "RenameFolder", "FID", strFid, "Caption", "Taken" },
			{ "Cmd", "DeleteFolder", "FID", strFid, "Erase", "1" },
			{ "Cmd", "RenameImage", "FID", strFid, "IID", strIid, "Caption", "Taken" },
			{ "Cmd", "RenameImage", "FID", strOtherFid, "IID", strIid, "Caption", "Taken" },
			{ "Cmd", "DeleteImage", "FID", strOtherFid, "IID", strIid, "Erase", "1" },
			{ "Cmd", "MoveImage", "SFID", strFid, "DFID", strOtherFid, "IID", strIid },
			{ "Cmd", "MoveImage", "SFID", strOtherFid, "DFID", strOtherFid, "IID", strIid },
			{ "Cmd", "CreateSession", "FID", strFid, "IID", strIid } };
		for (String[] aCmd : aCmds) {
			// Each command is expected to end on UserHome.jsp. aCmd[1] names the command in a
			// failure message.
			assertTrue(other.post("SchemaAction", aCmd).header("Location").endsWith("/UserHome.jsp"), aCmd[1]);
		}
		assertEquals("Mine", TestApp.query("select Name from Folder where FolderID=?", strFid));
		assertEquals("a|0", TestApp.query("select Caption||'|'||Deleted from Image where ImageID=?", strIid));
		// No copy reached the second user's folder.
		assertEquals("0", TestApp.query("select count(*) from Image where FolderID=?", strOtherFid));
		// CreateSession on the owner's picture starts no session for the second user.
		assertTrue(other.get("EditImage.jsp").text().contains("No picture is being edited"));
	}
}
