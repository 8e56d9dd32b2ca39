/*
 * Updates cover color, cover type, lamination and slip case of the book named by ID from request
 * parameters, then redirects to the Referer parameter when EditServletBase.getLocalUrl returns a
 * destination for it. A book that is not found aborts with an exception, and without a destination
 * the response is left empty.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.servlet.EditServletBase;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Set options for book rendering.
 */

public class SetBookOptionsHandler extends BookEditHandler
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
		// retrieve HTTP request parameters
		String strBookID = req.getParameter("ID");
		if (strBookID == null)
		{
			throw new Exception ("BookID not specified");
		}
		
		String strColor = req.getParameter("Color");
		String strType = req.getParameter("Type");
		String strLamination	= req.getParameter("Laminiation");
		String strSlipCase 		= req.getParameter("SlipCase");
		
		Book book = Book.getById(con, strBookID);
		if (book == null)
		{
			throw new Exception ("No book with ID "+strBookID+" was found.");
		}
		
		// A parameter that is absent or empty leaves that setting untouched, and the book is
		// written only when at least one setting changed.
		boolean bUpdated = false;
		if (strColor != null && strColor.length() > 0)
		{
			book.setCoverColor(strColor);
			bUpdated = true;
		}
		if (strType != null && strType.length() > 0)
		{
			book.setCoverType(strType);
			bUpdated = true;
		}
		if (strLamination != null && strLamination.length() > 0)
		{
			// Only the exact value "1" turns the flag on; "0", "true" or any other non-empty text
			// turns it off.
			book.setLamination(strLamination.equals("1"));
			bUpdated = true;
		}
		if (strSlipCase != null && strSlipCase.length() > 0)
		{
			book.setSlipCase(strSlipCase.equals("1"));
			bUpdated = true;
		}
		
		if (bUpdated)
		{
			book.update(null);
		}
		
		String strDest = EditServletBase.getLocalUrl(req, req.getParameter("Referer"));
		if (strDest != null)
		{
			resp.sendRedirect(strDest);
		}
	}


}
