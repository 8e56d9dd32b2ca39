package com.telvefen.jsp.beans.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;

public class FolderTest {
	@Test
	public void takenCaptionGetsTheNextCounter() throws Exception {
		Browser b = TestApp.signedUpUser();
		try (Connection con = TestApp.db()) {
			Folder folder = Folder.getById(con, TestApp.folder(b, "Captions"));
			assertEquals("Beach", folder.createImage("p/a.jpg", "a.jpg", "Beach").getCaption());
			assertEquals("Beach(1)", folder.createImage("p/b.jpg", "b.jpg", "Beach").getCaption());
			assertEquals("Beach(2)", folder.createImage("p/c.jpg", "c.jpg", "Beach").getCaption());
			assertEquals("Beach(3)", folder.createImage("p/d.jpg", "d.jpg", "Beach(1)").getCaption());
		}
	}

	@Test
	public void takenFileNameGetsANumberBeforeTheExtension() throws Exception {
		Browser b = TestApp.signedUpUser();
		try (Connection con = TestApp.db()) {
			Folder folder = Folder.getById(con, TestApp.folder(b, "Names"));
			String strBase = TestApp.userBaseDir.getPath();
			File dir = new File(strBase, folder.getPath());
			new File(dir, "pic_3.jpg").createNewFile();
			new File(dir, "my_holiday.jpg").createNewFile();
			assertEquals("pic_4.jpg", folder.createImagefile(strBase, "pic_3.jpg").getName());
			assertEquals("pic_5.jpg", folder.createImagefile(strBase, "pic_3.jpg").getName());
			assertEquals("my_holiday_1.jpg", folder.createImagefile(strBase, "my_holiday.jpg").getName());
			new File(dir, "scan").createNewFile();
			assertEquals("scan_1", folder.createImagefile(strBase, "scan").getName());
			assertEquals("new.jpg", folder.createImagefile(strBase, "new.jpg").getName());
			assertTrue(new File(dir, "new.jpg").exists());
		}
	}
}
