/*
 * Sends the stored layout XML of the BookPage named by the ID parameter, read from the database
 * rather than the session, with headers that mark it as not to be cached.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//------------------------------------------------------------------------------//
public
class	GetPrintPageXMLHandler
	extends BookEditHandler
{
	public
	void	service
			( ServletContext		ctx
			, HttpServletRequest	req
			, HttpServletResponse resp
			, HttpSession			sess
			, Connection			con
			) throws Throwable
	{	String strPageId = req.getParameter( "ID" );

		BookPage page = BookPage.getById( con, strPageId );
		if (page == null)
		{ throw new Exception( "No BookPage with ID " + strPageId + " exists." );
		}

		ctx.log( "BookEditServlet.onGetPrintPageXML: Page=" + strPageId );

		String strFmt = req.getParameter( "fmt" );
		if (null == strFmt)
		{ strFmt = "XML";
		}

		resp.setHeader( "Pragma", "no-cache" );
		// Expires is set one day (86,400,000 ms) in the past so caches treat the response as
		// already expired.
		resp.setDateHeader( "Expires", System.currentTimeMillis() - (24L * 60 * 60 * 1000) );	// 1 day

		// The match is exact and case-sensitive: only "ZXML" gets the Globals.zipEncode bytes,
		// while a missing fmt or any other value gets plain text/xml.
		if (0 == strFmt.compareTo( "ZXML" ))
		{ byte[] abyZXML = Globals.zipEncode( page.getLayoutXml() );

			resp.setContentType( "application/x-binary-zxml" );
			resp.getOutputStream().write( abyZXML );
		}
		else
		{ resp.setContentType( "text/xml" );
			resp.getWriter().print( page.getLayoutXml() );
		} 
  
	}
}
