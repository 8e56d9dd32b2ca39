/*
 * Changes the email address and display name of one address book entry that belongs to the user.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Edit operation for an entry
 * in the user's address book
 */

public class EditAddressBookEntryHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		String strEntryId = req.getParameter("EntryID");
		if (strEntryId == null)
			throw (new Exception("EntryID not specified"));

		// The new values must be present but may be empty, unlike the create handler, which skips
		// blank pairs.
		String strEmailAddress = req.getParameter("EmailAddress");
		if (strEmailAddress == null)
			throw (new Exception("EmailAddress not specified"));

		String strDisplayName = req.getParameter("DisplayName");
		if (strDisplayName == null)
			throw (new Exception("DisplayName not specified"));

		AddressBookEntry entry = AddressBookEntry.getAddressBookEntryById(con, strEntryId);
		// An unknown entry, or one with another user's ID, sets Referer to the home page and
		// leaves the entry unchanged.
		if (entry == null || !user.getId().equals(entry.getUserId()))
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}
		// Both fields are set before the single update call saves them.
		entry.setEmailAddress(strEmailAddress);
		entry.setDisplayName(strDisplayName);
		entry.update();
	}
}
