/*
 * Deletes one address book entry that belongs to the user, either by erasing its record or by
 * marking it deleted.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Delete operation for an
 * entry in the user's address book
 */

public class DeleteAddressBookEntryHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		String strEntryId = req.getParameter("EntryID");
		if (strEntryId == null)
			throw (new Exception("Entry ID not specified"));

		// Handle Erase as opposed to delete option

		String strEraseOpt = req.getParameter("Erase");
		boolean bReallyErase = false;
		if (strEraseOpt != null && strEraseOpt.equals("1"))
			bReallyErase = true;

		AddressBookEntry entry = AddressBookEntry.getAddressBookEntryById(con, strEntryId);
		// An unknown ID, or an entry owned by another user, sets Referer to the home page and
		// returns without changing anything.
		if (entry == null || !user.getId().equals(entry.getUserId()))
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}
		// Erasing calls delete on the entry; otherwise the deleted flag is set and saved with
		// update, so the record remains.
		if (bReallyErase == true)
			entry.delete();
		else
		{
			entry.setDeleted(true);
			entry.update();
		}
	}
}
