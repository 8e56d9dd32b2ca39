/*
 * Selects a book the user owns for editing by storing its ID in the HTTP session.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Edit operation for a book
 */

public class EditBookHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Throwable
	{
		String strBookId = req.getParameter("BookID");
		if (strBookId == null)
			throw (new Exception("Book ID not specified"));

		if (user.ownsBook(strBookId) == false)
			throw (new Exception("Invalid access - book is not owned by the authenticated user"));

		// Nothing in the book changes here: the ID is kept under the session attribute BID, and a
		// missing or unowned ID throws before it is stored.
		req.getSession().setAttribute("BID", strBookId);
	}
}
