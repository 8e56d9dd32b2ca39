/*
 * Opens a book for editing. It checks that the user is logged in and owns the requested BookID,
 * then loads the book and wraps it, with a new PxDirect instance, in a BookOpContext. That
 * context, the book id and a current page of 0 are stored in the session, where EditPageHandler
 * later reads the context. The method then redirects to the referring page.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*
 * Book Service Handlers
 */

public class EditBookHandler extends BookEditHandler
{
    public void service (ServletContext ctx, HttpServletRequest req, HttpServletResponse res, HttpSession sess, Connection con)
        throws Throwable
    {
        String strBookId;
        Book book;
        JPxDirect pxd;
        BookOpContext boc;

        // Get the User
        User user = EditServletBase.getUser(con, req, sess);

        if (null == user)
        {
            res.sendRedirect(Globals.strLoginPage);
            return;
        }

        // Get the book ID
        strBookId = req.getParameter("BookID");
        if (null == strBookId)
        {
            throw new Exception("Book ID not specified");
        }

        // Ownership is checked before the book is loaded, so a book the user does not own is never
        // read.
        if (!user.ownsBook(strBookId))
        {
            throw new Exception("Invalid access - book is not owned by the authenticated user");
        }

        // Get the book object
        book = Book.getById(con, strBookId);

        // Create the PXDirect
        pxd = PxDirect.Create(ctx, con, null);

        // Create the BookDesignContext
        boc = new BookOpContext(con, pxd, book);

        // Save the BOC
        sess.setAttribute(Globals.strContextAttrName, boc);
        sess.setAttribute("BID", book.getId());
        // Editing starts on the first page, index 0.
        sess.setAttribute("BS_CurrPage", new Integer(0));

        // Get the Referer URL
        String strDest = (String)req.getAttribute("Referer");
        if (null == strDest)
        {
            strDest = req.getParameter("Referer");
        }
        if (null == strDest)
        {
            strDest = req.getHeader("Referer");
        }
        // If getLocalUrl returns null, no redirect is sent.
        strDest = EditServletBase.getLocalUrl(req, strDest);
        if (null != strDest)
        {
             res.sendRedirect(strDest);
        }
    }
}
