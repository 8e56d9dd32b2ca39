/*
 * Starts a GreenMail SMTP server on port 25 of the host named by test.smtp.host, and skips the
 * whole class when that property is unset. Each test shares a folder or a book with two new
 * address book entries. checkMail finds each recipient's mail, checks its sender, subject and
 * plain and HTML parts, and follows the guest link with a fresh Browser. The two recipients' links
 * must differ.
 */
package com.telvefen.jsp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

/** Share mails, received by an SMTP server on the port SMTPMail uses (25) of the host the app is given (test.smtp.host). */
public class SMTPMailTest {
	/**
	 * Stays null when the assumption in start skips the class, which is why stop checks it.
	 */
	private static GreenMail smtp;

	@BeforeAll
	public static void start() {
		Assumptions.assumeTrue(System.getProperty("test.smtp.host") != null, "test.smtp.host not set");
		smtp = new GreenMail(new ServerSetup(25, System.getProperty("test.smtp.host"), ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@AfterAll
	public static void stop() {
		if (smtp != null) smtp.stop();
	}

	@Test
	public void shareFolderMailsEachEntryItsOwnGuestLink() throws Exception {
		Browser b = TestApp.signedUpUser();
		// The addresses contain the user ID, so a mail from another test cannot match the same
		// recipient.
		String strTo1 = "m1." + b.uid + "@example.com", strTo2 = "m2." + b.uid + "@example.com";
		b.post("SchemaAction", "Cmd", "ShareFolder", "FolderID", TestApp.folder(b, "Harbour"), "Greeting", "See the harbour",
				"EntryIDs", TestApp.entry(b, strTo1) + "," + TestApp.entry(b, strTo2), "Subject", "Harbour pictures");
		String strLink = checkMail(b, strTo1, "Harbour pictures", "See the harbour", "Harbour");
		assertTrue(strLink.contains("/GuestAccess?FS="));
		// Each entry must get its own link, not one shared by the whole set.
		assertNotEquals(strLink, checkMail(b, strTo2, "Harbour pictures", "See the harbour", "Harbour"));
	}

	@Test
	public void shareBookMailsEachEntryItsOwnGuestLink() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strTo1 = "m3." + b.uid + "@example.com", strTo2 = "m4." + b.uid + "@example.com";
		b.post("SchemaAction", "Cmd", "ShareBook", "BookID", TestApp.book(b, "Alps"), "Greeting", "Our walk",
				"EntryIDs", TestApp.entry(b, strTo1) + "," + TestApp.entry(b, strTo2), "Subject", "Alps book");
		String strLink = checkMail(b, strTo1, "Alps book", "Our walk", "Alps");
		assertTrue(strLink.contains("/GuestAccess?BS="));
		assertNotEquals(strLink, checkMail(b, strTo2, "Alps book", "Our walk", "Alps"));
	}

	/** Checks the mail to strTo: sender, subject, plain and HTML parts with the greeting and one guest link that shows strShown; gives the link. */
	private static String checkMail(Browser owner, String strTo, String strSubject, String strGreeting, String strShown) throws Exception {
		// Polls up to 100 times with 100 ms pauses, about 10 seconds in all, because the mail may
		// arrive after the post has returned. If none arrives, m stays null and getSubject throws,
		// which fails the test.
		MimeMessage m = null;
		for (int i = 0; i < 100 && m == null; i++) {
			for (MimeMessage x : smtp.getReceivedMessages()) {
				// Only the first recipient is compared, so each mail must have its addressee
				// first; if several match, the last one wins.
				if (((InternetAddress) x.getAllRecipients()[0]).getAddress().equals(strTo)) m = x;
			}
			if (m == null) Thread.sleep(100);
		}
		assertEquals(strSubject, m.getSubject());
		// The From address must be the sharing user's own EmailAddress from SiteUser.
		assertEquals(TestApp.query("select EmailAddress from SiteUser where SiteUserID=?", owner.uid), ((InternetAddress) m.getFrom()[0]).getAddress());
		MimeMultipart mp = (MimeMultipart) m.getContent();
		assertTrue(mp.getBodyPart(0).isMimeType("text/plain") && mp.getBodyPart(1).isMimeType("text/html"));
		String strPlain = (String) mp.getBodyPart(0).getContent(), strHtml = (String) mp.getBodyPart(1).getContent();
		assertTrue(strPlain.contains(strGreeting) && strHtml.contains(strGreeting));
		// The first http URL in the plain part is taken as the guest link, and \S+ ends it at the
		// next whitespace.
		Matcher link = Pattern.compile("http://\\S+").matcher(strPlain);
		assertTrue(link.find());
		// The HTML part must link to the same URL with & escaped as &amp;; for example a link
		// ending in a=1&b=2 must appear as a=1&amp;b=2.
		assertTrue(strHtml.contains("href=\"" + link.group().replace("&", "&amp;") + "\""));
		// A new Browser has no signed-in user, so a 200 page that shows the folder or book name
		// proves the link works on its own.
		Response r = new Browser().get(link.group());
		assertEquals(200, r.status);
		assertTrue(r.text().contains(strShown));
		return link.group();
	}
}
