package com.telvefen.jsp.servlet;

import com.telvefen.jsp.servlet.book.BookEditHandler;
import com.telvefen.jsp.util.Globals;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * This servlet handles all book editting requests issued by the web browser.
 * Actual processing is delegated to helper classes (one per command)
 * found in the com.telvefen.jsp.servlet.book package.
 */
public class BookEditServlet extends EditServletBase
{
	/**
	 * This is the main servlet entry point.  It processes requests issued from
	 * the web browser.  Actual processing is delegated to helper classes
	 * found in the com.telvefen.jsp.servlet.book package.
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		HttpSession session = req.getSession();
		try
		{
			long ticks = System.currentTimeMillis();
			m_ctx.log("BookEditServlet: " + HttpUtils.getRequestURL(req) +
					"?" + req.getQueryString());
			String strCmd = req.getParameter("Cmd");
			if(strCmd == null)
				throw new Exception("Cmd parameter not specified");
			// The handler class is named after Cmd, so Cmd=Rename loads
			// com.telvefen.jsp.servlet.book.RenameHandler.
			String strHandler = "com.telvefen.jsp.servlet.book." + strCmd + "Handler";
			try
			{
				Class cHandler = Class.forName(strHandler);
				// A class that exists but is not a BookEditHandler is rejected as an unknown
				// command.
				if(!BookEditHandler.class.isAssignableFrom(cHandler))
				{
					m_ctx.log("BookEditServlet: didn\'t find class: " + strHandler);
					throw new Exception("No handler for requested update: " + strCmd);
				}
				Connection con = m_DBCF.getNewConnection();
				// Each request is one transaction: commit on success, rollback on any Throwable.
				con.setAutoCommit(false);
				// the handlers redirect before the commit; the redirect is held until after it,
				// so that the browser's next request sees the changes
				final String[] astrRedirect = new String[1];
				HttpServletResponseWrapper respHeld = new HttpServletResponseWrapper(resp)
				{
					public void sendRedirect(String strLocation)
					{
						astrRedirect[0] = strLocation;
					}
				};
				try
				{
					BookEditHandler handler = (BookEditHandler)cHandler.newInstance();
					handler.service(m_ctx, req, respHeld, session, con);
					con.commit();
				}
				catch(Throwable e)
				{
					con.rollback();
					throw e;
				}
				finally
				{
					con.close();
				}
				// Sent only after a successful commit and close. On failure the error page
				// redirect below is used instead.
				if(astrRedirect[0] != null)
					resp.sendRedirect(astrRedirect[0]);
			}
			catch(ClassNotFoundException eIgnored)
			{
				RequestDispatcher rd = m_ctx.getRequestDispatcher("/WebServer.psp");
				rd.forward(req, resp);
			}
			m_ctx.log("BookEditServlet: elapsed time " + (System.currentTimeMillis() - ticks) + "ms.");
		}
		catch(Throwable e)
		{
			m_ctx.log("BookEditServlet Error", e);
			session.setAttribute(Globals.strErrorObjectPropName, e);
			resp.sendRedirect(Globals.strErrorPage);
		}
	}
}

/*eof*/
