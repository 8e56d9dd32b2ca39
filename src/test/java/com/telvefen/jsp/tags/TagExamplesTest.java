/*
 * Requests Example.jsp with TestApp's Browser and checks fragments of the HTML for the regions,
 * site listing, chooseOne/chooseAny, client:ifcaps and session tags. Most tests only read the
 * page. Two first add files under the webapp or user data directory or a PxSession row, and the
 * last compares the count of database sessions before and after failing requests.
 */
package com.telvefen.jsp.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;

/** Example.jsp: the regions, site, client:ifcaps, logic and telvefen tags. */
public class TagExamplesTest {
	@Test
	public void regionIsDefinedFromTemplateAndRenderedOnEachRequest() throws Exception {
		// Two passes, so the region must also render on a request after the one that first defines
		// it.
		for (int i = 0; i < 2; i++) {
			assertTrue(new Browser().get("Example.jsp").text().contains("<div class=\"region\">A region made from the template"));
		}
	}

	@Test
	public void renderWithARoleTheUserLacksRendersNothingAndThePageGoesOn() throws Exception {
		String s = new Browser().get("Example.jsp").text();
		// Splitting on the region's opening tag gives one more piece than there are regions, so
		// exactly one region renders. The site heading after it shows that the page went on past
		// the refused render.
		assertEquals(1, s.split("<div class=\"region\">").length - 1);
		assertTrue(s.contains("<h2>site</h2>"));
	}

	@Test
	public void siteTagsListTheFoldersDirectoriesAndFilesByPattern() throws Exception {
		TestApp.base();
		new File(TestApp.webappDir, "extra").mkdir();
		Files.write(new File(TestApp.webappDir, "notes.txt").toPath(), new byte[0]);
		String s = new Browser().get("Example.jsp").text();
		assertTrue(s.contains("<span class=\"dir\">WEB-INF</span>") && s.contains("<span class=\"dir\">extra</span>"));
		assertTrue(s.contains("<span class=\"file\">Login.jsp</span>") && s.contains("<span class=\"file\">Example.jsp</span>"));
		// The file pattern must keep notes.txt out, and each name must appear only under its own
		// kind, directory or file.
		assertFalse(s.contains("notes.txt") || s.contains("<span class=\"file\">WEB-INF") || s.contains("<span class=\"dir\">Login.jsp"));
	}

	@Test
	public void chooseOneTakesOnlyTheFirstTrueWhenAndChooseAnyEach() throws Exception {
		String s = new Browser().get("Example.jsp").text();
		assertTrue(s.contains("<p>chooseOne: one-first </p>"));
		assertTrue(s.contains("<p>chooseAny: any-first any-second </p>"));
	}

	@Test
	public void ifCapsEvaluatesOrNotNumbersAndCapsKeys() throws Exception {
		Browser b = new Browser();
		String s = b.get("Example.jsp").text();
		assertTrue(s.contains("No upload control, or not Internet Explorer.") && !s.contains("Upload control in Internet Explorer."));
		// Pairs of caps expression and expected result. With a plain Browser, isIE and hasUploader
		// are false, ! negates, | is an or, a nonzero number is true, 0 is false, and an unknown
		// key is false.
		String[] aCases = { "isIE", "false", "!isIE", "true", "hasUploader", "false", "!hasUploader", "true", "isIE|hasUploader", "false",
				"isIE|2", "true", "0", "false", "!0", "true", "noSuchKey", "false" };
		for (int i = 0; i < aCases.length; i += 2) {
			// Each expression is sent as the caps request parameter, and the span must read true
			// exactly when the expected result is true.
			assertEquals(aCases[i + 1].equals("true"), b.get("Example.jsp", "caps", aCases[i]).text().contains("<span id=\"caps\">true</span>"), aCases[i]);
		}
	}

	@Test
	public void sessionTagShowsTheSessionPicturesSize() throws Exception {
		TestApp.base();
		// A 40 x 30 picture is written under the user data directory, and the session row points
		// at it by URL, so the tag must report 40 x 30.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(TestApp.userBaseDir, "tel.png"));
		try (Connection con = TestApp.db(); PreparedStatement st = con.prepareStatement("insert into PxSession (SessionID, ImageURL) values ('tel1', ?)")) {
			st.setString(1, "http://localhost/userdata/tel.png");
			st.executeUpdate();
		}
		assertTrue(new Browser().get("Example.jsp", "SID", "tel1").text().contains("<p id=\"size\">40 x 30</p>"));
	}

	@Test
	public void anUnknownSessionIdLeavesNoDatabaseConnectionOpen() throws Exception {
		String strSql = "select count(*) from INFORMATION_SCHEMA.SESSIONS";
		String strBefore = TestApp.query(strSql);
		// Three failing requests, so a leak of one connection per request would change the count
		// by three.
		for (int i = 0; i < 3; i++) {
			try {
				new Browser().get("Example.jsp", "SID", "nosuch");
			} catch (IOException x) {
				// the page breaks off where the session tag fails
			}
		}
		assertEquals(strBefore, TestApp.query(strSql));
	}
}
