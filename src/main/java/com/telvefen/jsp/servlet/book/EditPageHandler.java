/*
 * Moves the session's open book to the page named by the Page parameter and redirects to the
 * referring page. It reads the BookOpContext that EditBookHandler stores in the session. If there
 * is none, it hands the whole request to EditBookHandler, which needs a BookID. Otherwise it sets
 * the context's current page index and rebuilds its page context, falling back to page 0 when the
 * id is not found.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class EditPageHandler extends BookEditHandler
{
    public void service (ServletContext ctx, HttpServletRequest req, HttpServletResponse res, HttpSession sess, Connection con)
        throws Throwable
    {
        String strPage;
        BookOpContext boc = null;
        JPxDirect pxd;

        // Get the Page ID
        strPage = req.getParameter("Page");
        // The logged page id may be null when the parameter is missing.
        ctx.log("BookEditServlet.onEditPage: " + strPage);

        // Get the BOC
        boc = (BookOpContext)sess.getAttribute(Globals.strContextAttrName);
        // EditBookHandler does its own user check, its own context setup and its own redirect, so
        // this method returns right after it; the Page parameter is not used on this path.
        if (null == boc)
        {
            // If no BOC set up, go to edit book
            EditBookHandler ebh = new EditBookHandler();
            ebh.service(ctx, req, res, sess, con);
            return;
        }

        // Find the Page ID in the list
        boolean bFound = false;
        pxd = PxDirect.Create (ctx, con, null);
        // The loop does not stop at the first match. If ids repeat, the last match wins, and the
        // page context is rebuilt for every match.
        for (int i = 0; i < boc.m_astrBookPageIds.length; i++)
        {
            if (boc.m_astrBookPageIds[i].equals(strPage))
            {
                boc.m_iCurrPageIndex = i;
                boc.m_poc = boc.getCurrentPageContext(con, pxd);
                bFound = true;
            }
        }

        // If we did not match, page 0
        if (!bFound)
        {
            boc.m_iCurrPageIndex = 0;
            boc.m_poc = boc.getCurrentPageContext(con, pxd);
        }

        // Get the Redirection URL
        String strDest = (String)req.getAttribute("Referer");
        if (null == strDest)
        {
            strDest = req.getParameter("Referer");
        }
        if (null == strDest)
        {
            strDest = req.getHeader("Referer");
        }
        // The redirect target is the first non-null of the request attribute, the request
        // parameter and the Referer header, passed through getLocalUrl; a null result means no
        // redirect is sent.
        strDest = EditServletBase.getLocalUrl(req, strDest);
        if (null != strDest)
        {
            res.sendRedirect(strDest);
        }
    }
}
