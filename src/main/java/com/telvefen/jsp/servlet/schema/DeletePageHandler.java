/*
 * Deletes one page from a book the user owns, updates the book, and removes any BookOpContext in
 * the session that refers to that book.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Servlet to process schema Delete operation for a page
 */

public class DeletePageHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		String strPageId = req.getParameter("PageID");
		if (strPageId == null)
			throw (new Exception("Page ID not specified"));

		// Ownership is checked through the page's book, so the page and the book are loaded before
		// the check.
		BookPage page = BookPage.getById(con, strPageId);
		Book book = Book.getById(con, page.getBookId());

		if (user.ownsBook(book.getId()) == false)
			throw (new Exception("Invalid access - book is not owned by the authenticated user"));

		page.delete();
		book.update(user.getId());

		// A context for another book is left in place; only a context whose m_strBookId equals
		// this book's ID is removed.
		HttpSession session = req.getSession();
		BookOpContext boc = (BookOpContext) session.getAttribute(Globals.strContextAttrName);
		if (boc != null && book.getId().equals(boc.m_strBookId))
			session.removeAttribute(Globals.strContextAttrName);
	}
}
