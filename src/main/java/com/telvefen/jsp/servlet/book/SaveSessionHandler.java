/*
 * Writes the page order kept in the session's BookOpContext to the stored book, raises its status
 * to at least saved, persists it and answers 204 with no body. A missing session context or book
 * aborts with an exception before anything is changed.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Save the book's current state kept in the session.
 */

public class SaveSessionHandler extends BookEditHandler
{
	public void
	service(
	  ServletContext 		ctx,
	  HttpServletRequest 	req,
	  HttpServletResponse 	resp,
	  HttpSession			sess,
	  Connection			con)
	
	  throws Throwable
	{
		BookOpContext boc = (BookOpContext)sess.getAttribute(Globals.strContextAttrName);
		if (boc == null)
		{
			throw new Exception ("No current book info found in session scope");
		}
		
		// The user context is optional; without it reorderPages and update receive a null user ID.
		SessionContext sctx = (SessionContext)sess.getAttribute(Globals.strUserContextPropName);
		
		Book book = Book.getById(con, boc.m_strBookId);
		if (book == null)
		{
			throw new Exception ("No book with ID "+boc.m_strBookId+" was found.");
		}
		book.reorderPages(boc.m_astrBookPageIds, sctx == null ? null : sctx.UID);
		// Status is only ever raised here, never lowered from a higher value.
		if (book.getStatus() < Book.STATUS_SAVED)
		{
			book.setStatus(Book.STATUS_SAVED);
		}
		
		book.update(sctx == null ? null : sctx.UID);
		
        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
	}

}
