/*
 * Shared helpers for book handlers. BookOperationBase keeps the request objects and the
 * connection, creates a rendering engine on that connection and reads the session user context, so
 * subclass operations can render a book page straight into the response through returnPageImage.
 * The static cookie helpers look up a cookie's value by name or tell the browser to drop one.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public abstract class BookOpHandlerBase extends BookEditHandler
{
	protected static class BookOperationBase
	{
        protected Connection         m_con;
        protected ServletContext     m_ctx;
        protected HttpSession        m_sess;
        protected HttpServletRequest  m_req;
        protected HttpServletResponse m_resp;
        protected JPxDirect           m_pxd;
        protected SessionContext      m_sctx; // maybe null if not logged in
        
        public BookOperationBase(
            Connection         con,
            ServletContext     ctx,
            HttpSession        sess,
            HttpServletRequest  req,
            HttpServletResponse resp) throws Throwable
        {
            m_con = con;
            m_ctx = ctx;
            m_sess = sess;
            m_req = req;
            m_resp = resp;
            
            // Each operation creates its own engine, bound to the caller's connection.
            m_pxd = PxDirect.Create(ctx, con, null);
            
            m_sctx = (SessionContext) sess.getAttribute(Globals.strUserContextPropName);
        }
        
	    /**
	     * Renders the page XML at the requested width and height and writes the image bytes as the
	     * whole response body, with headers that prevent caching. The crop rectangle covers the
	     * full page, from 0,0 to width,height.
	     */
	    protected void returnPageImage(String strPageId, String strPageXML) throws Throwable
	    {
			int iWidth       = EditServletBase.getIntParameter(m_req, "width");
			int iHeight      = EditServletBase.getIntParameter(m_req, "height");
			String strPad    = m_req.getParameter("Pad");
			String strBackColor = m_req.getParameter("Back");
	        String strFillColor = m_req.getParameter("Fill");

			Color cPadColor       = Globals.getColor(strPad);
			Color cBackColor = Globals.getColor(strBackColor);
	        Color cFillColor = Globals.getColor(strFillColor);

			String strPromptText = m_req.getParameter("Prompt");
			if (strPromptText == null) strPromptText = "Click to add text";
			
			String strFmt = m_req.getParameter("Fmt");
			if (strFmt == null) strFmt = "JPEG"; 
			
			// Defaults: JPEG format, quality 0 when Q is absent, and minimum resolution -1 when
			// MinRes is absent; a non-numeric MinRes makes Integer.parseInt throw
			// NumberFormatException.
			int iQuality = 0;
			if (m_req.getParameter("Q") != null)
			    iQuality = EditServletBase.getIntParameter(m_req, "Q");
			
	        String strCI = m_req.getParameter("CI");
	        
			int iMinResolution = -1;
			String strMinResolution = m_req.getParameter("MinRes");
			if (strMinResolution != null)
			    iMinResolution = Integer.parseInt(strMinResolution);
	
	        byte[] abyImage = m_pxd.RenderCroppedPrintPage(
			    strPageXML,
			    iWidth,
			    iHeight,
			    0, // left
			    0, // top
			    iWidth,
			    iHeight,
			    strFmt,
			    iQuality,
			    cPadColor,
			    cBackColor,
	            cFillColor,
	            strPromptText,
	            strCI,
	            Globals.getPageCacheName(
		            m_ctx,
	    			strPageId,
		            iWidth,
		            iHeight,
			        cPadColor,
		            strFmt,
		            null),
			    iMinResolution,
			    "");
	
		    m_resp.setHeader("Pragma", "no-cache");
			// Subtracting 24*60*60*1000 = 86,400,000 ms sets Expires to one day before now.
			m_resp.setDateHeader("Expires", System.currentTimeMillis() - (24 * 60 * 60 *1000));  // should be in the past...
	
			// The content type comes from the chosen format, so it matches the bytes written next.
			m_resp.setContentType(EditServletBase.getContentType(m_ctx, strFmt));
			m_resp.getOutputStream().write(abyImage);
	    }
	}
	
	protected static void deleteCookie(HttpServletResponse resp, String strCookieName)
    {
        // A cookie with the same name and a max age of 0 tells the browser to delete its copy; the
        // empty value is never read.
        Cookie cookie = new Cookie(strCookieName, "");
        cookie.setMaxAge(0);
        resp.addCookie(cookie);
    }
    
    protected static String cookieValue(HttpServletRequest req, String strCookieName)
    {
        Cookie[] cookies = req.getCookies();
        // the request may carry no cookies at all
        if (cookies == null) return null;

        // Returns the value of the first cookie whose name matches exactly, or null when none
        // does.
        for (int i = 0; i < cookies.length; i++)
        {
            if (cookies[i].getName().equals(strCookieName))
            {
                return cookies[i].getValue();
            }
        }
        return null;
    }
}
