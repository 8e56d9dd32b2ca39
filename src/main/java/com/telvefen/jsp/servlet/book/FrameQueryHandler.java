/*
 * Answers a query about one frame of the session's current page without changing anything. The
 * Frame parameter is parsed as a frame index, that frame's info string from the current
 * PageOpContext is sent URL-encoded in a PxFrameInfo cookie, and the body is the constant
 * sm_abyShim bytes typed as image/gif, so the answer travels in the cookie rather than the body.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

import java.net.URLEncoder;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//------------------------------------------------------------------------------//
public
class	FrameQueryHandler
	extends BookEditHandler
{		private static final 
		byte[]	sm_abyShim = 
			new byte[]
		{
		  'G'
		, 'I'
		, 'F'
		, '8'

		, '9'
		, 'a'
		, 1
		, 0				//<---- width will be 1
		, 1
		, 0				//<---- height will be 1

		, -128		// --> global color table
		, 0				// --> background color: 0
		, 0				// --> ignored

		, -1			// --> color 0
		, -1
		, -1
		, 0				// --> color 1
		, 0
		, 0
		, 33

		, -7			// --> graphics control
		, 4
		, 1
		, 20
		, 0
		, 0
		, 0

		, 44			// --> image separator
		, 0						// --> X origin (offset)
		, 0
		, 0						// --> Y origin (offset)
		, 0
		, 1						// --> image 1x1
		, 0
		, 1
		, 0

		, 0						// --> no local color table
		, 2						// --> LZW initial code size
		, 2

		, 68
		, 1
		, 0

		, 59					// --> terminator		
		}
	;	//--- end sm_abyShim

	public
	void	service
			( ServletContext		ctx
			, HttpServletRequest	req
			, HttpServletResponse resp
			, HttpSession			sess
			, Connection			con
			) throws Throwable
		{	String strOp = req.getParameter( "Frame" );
			ctx.log( "BookEditServlet.onFrameQuery: " + strOp );

			BookOpContext	boc = (BookOpContext)sess.getAttribute( Globals.strContextAttrName );
			if (boc == null)
			{ throw new Exception( "No current book info found in session scope" );
			}

			// A missing or non-numeric Frame parameter throws NumberFormatException here, after
			// the session check.
			int iFrame = Integer.parseInt( strOp );

			String strFrameInfo = boc.m_poc.getFrameInfoString( iFrame );
			ctx.log( "BookEditServlet.onFrameQuery returning " + strFrameInfo );
			Cookie cookie = new Cookie( "PxFrameInfo", URLEncoder.encode( strFrameInfo ) );
			resp.addCookie( cookie );

			// The same fixed bytes are written on every call, whichever frame was asked for.
			resp.setContentType( "image/gif" );
			resp.getOutputStream().write( sm_abyShim );
		}
}
