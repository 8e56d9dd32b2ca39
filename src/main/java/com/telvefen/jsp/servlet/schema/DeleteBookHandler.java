/*
 * Deletes a book the user owns, either by erasing it through the user or by marking its status as
 * deleted.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Delete operation for a book
 */

public class DeleteBookHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		String strBookId = req.getParameter("BookID");
		if (strBookId == null)
			throw (new Exception("Book ID not specified"));

		// A book the user does not own is reported by throwing, rather than by setting Referer and
		// returning as the folder handlers do.
		if (user.ownsBook(strBookId) == false)
			throw (new Exception("Invalid access - book is not owned by the authenticated user"));

		// Handle Erase as opposed to delete option

		String strEraseOpt = req.getParameter("Erase");
		boolean bReallyErase = false;
		if (strEraseOpt != null && strEraseOpt.equals("1"))
			bReallyErase = true;

		// Erase=1 removes the book through user.deleteBook; otherwise the book is reloaded by ID,
		// given STATUS_DELETED and saved with the user's ID.
		if (bReallyErase == true)
			user.deleteBook(strBookId);
		else
		{
			Book book = Book.getById(con, strBookId);
			book.setStatus(Book.STATUS_DELETED);
			book.update(user.getId());
		}
	}
}
