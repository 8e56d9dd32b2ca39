/*
 * Creates address book entries for the user from numbered request parameter pairs EmailAddress0
 * and DisplayName0, EmailAddress1 and DisplayName1, and so on.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Create operation for
 * new email addresses in the user's address book
 */

public class CreateAddressBookEntryHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Throwable
	{
		// Scans indexes upward with no fixed bound, and the first index that lacks either
		// parameter ends the scan, so the numbering must have no gaps.
		for (int iEntry = 0 ;; iEntry++)
		{
			String strEmailAddress = req.getParameter("EmailAddress" + iEntry);
			if (strEmailAddress == null)
				break;

			String strDisplayName = req.getParameter("DisplayName" + iEntry);
			if (strDisplayName == null)
				break;

			// A pair with a blank value is skipped without ending the loop: if pair 1 is blank,
			// entries 0 and 2 are still created.
			if (strEmailAddress.length() == 0 || strDisplayName.length() == 0)
				continue;

			user.createAddressBookEntry(strEmailAddress, strDisplayName);
		}
	}
}
