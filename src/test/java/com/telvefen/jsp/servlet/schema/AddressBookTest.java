/*
 * Tests the address-book commands of SchemaAction. Create turns each filled
 * EmailAddressN/DisplayNameN pair into a row and skips blank pairs. Edit rewrites the address and
 * name, and Delete sets Deleted to 1 or removes the row when Erase is given. The last test checks
 * that edit and delete on another user's entry leave the entry unchanged.
 */
package com.telvefen.jsp.servlet.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.telvefen.jsp.TestApp;
import com.telvefen.jsp.TestApp.Browser;
import com.telvefen.jsp.TestApp.Response;

public class AddressBookTest {
	@Test
	public void createAddsOneRowPerFilledPair() throws Exception {
		Browser b = TestApp.signedUpUser();
		// Pairs are numbered from 0. Pair 1 is blank and must be skipped, which leaves 2 rows.
		Response r = b.post("SchemaAction", "Cmd", "CreateAddressBookEntry", "EmailAddress0", "bo@example.com", "DisplayName0", "Bo",
				"EmailAddress1", "", "DisplayName1", "", "EmailAddress2", "cy@example.com", "DisplayName2", "Cy", "Referer", "UserHome.jsp");
		assertTrue(r.header("Location").endsWith("UserHome.jsp"));
		assertEquals("2", TestApp.query("select count(*) from AddressBookEntry where SiteUserID=? and Deleted=0", b.uid));
		assertEquals("Cy", TestApp.query("select DisplayName from AddressBookEntry where SiteUserID=? and EmailAddress=?", b.uid, "cy@example.com"));
	}

	@Test
	public void editChangesAddressAndName() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = TestApp.entry(b, "old@example.com");
		b.post("SchemaAction", "Cmd", "EditAddressBookEntry", "EntryID", strId, "EmailAddress", "new@example.com", "DisplayName", "Neu");
		// The SQL || operator joins both columns, so one query checks both the address and the
		// name.
		assertEquals("new@example.com Neu", TestApp.query("select EmailAddress || ' ' || DisplayName from AddressBookEntry where EntryID=?", strId));
	}

	@Test
	public void deleteFlagsTheRowAndEraseRemovesIt() throws Exception {
		Browser b = TestApp.signedUpUser();
		String strId = TestApp.entry(b, "gone@example.com");
		b.post("SchemaAction", "Cmd", "DeleteAddressBookEntry", "EntryID", strId);
		// Without Erase the row stays and only Deleted becomes 1.
		assertEquals("1", TestApp.query("select Deleted from AddressBookEntry where EntryID=?", strId));
		b.post("SchemaAction", "Cmd", "DeleteAddressBookEntry", "EntryID", strId, "Erase", "1");
		// With Erase the row is removed, so the query finds nothing and gives null.
		assertNull(TestApp.query("select Deleted from AddressBookEntry where EntryID=?", strId));
	}

	@Test
	public void editAndDeleteTouchOnlyTheUsersOwnEntries() throws Exception {
		String strId = TestApp.entry(TestApp.signedUpUser(), "kept@example.com");
		Browser other = TestApp.signedUpUser();
		// A second user edits and erases the first user's entry. Both posts must leave the row as
		// it was, with the same address and Deleted still 0.
		other.post("SchemaAction", "Cmd", "EditAddressBookEntry", "EntryID", strId, "EmailAddress", "new@example.com", "DisplayName", "Neu");
		other.post("SchemaAction", "Cmd", "DeleteAddressBookEntry", "EntryID", strId, "Erase", "1");
		assertEquals("kept@example.com 0", TestApp.query("select EmailAddress || ' ' || Deleted from AddressBookEntry where EntryID=?", strId));
	}
}
