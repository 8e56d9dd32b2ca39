/*
 * Reorders a book's pages from the comma-separated PageOrder list of page IDs, optionally changing
 * its title and render option in the same request. After the ownership check it applies the new
 * order, then the optional fields, and saves the book. Finally it drops the session's cached
 * BookOpContext if that context refers to this book, so a later request must build a fresh one.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.session.BookOpContext;
import com.telvefen.jsp.util.Globals;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ReorderPagesHandler extends SchemaActionHandler
{
    public void service(ServletContext ctx,
                        HttpServletRequest req,
                        java.sql.Connection con,
                        User user) throws Exception
    {
        String strBookId = req.getParameter("BookID");
        if (strBookId==null)
            throw new Exception("Book ID not specified");

        String strPageOrder = req.getParameter("PageOrder");
        if (strPageOrder == null)
            throw new Exception("PageOrder not specified");

        String strTitle = req.getParameter("Title");
        // Empty Title and RenderOpt values are turned into null, so an empty form field means
        // "leave unchanged" rather than blanking the title or being handed to Integer.parseInt.
        if (strTitle != null && strTitle.length()==0)
            strTitle = null;

        String strRenderOpt = req.getParameter("RenderOpt");
        if (strRenderOpt != null && strRenderOpt.length()==0)
            strRenderOpt = null;

        if (!user.ownsBook(strBookId))
            throw new Exception("Invalid access - book is not owned by the authenticated user");

        Book book = Book.getById(con, strBookId);
        String astrPageIds[] = Globals.splitString(strPageOrder, ",");
        book.reorderPages(astrPageIds, user.getId());

        if (strTitle != null)
            book.setTitle(strTitle);
        if (strRenderOpt != null)
            book.setRenderOpt(Integer.parseInt(strRenderOpt));
        book.update(user.getId());

        // Now that the pages are reordered, we need to flush
        // the cached BookOpContext belonging to this session
        HttpSession session = req.getSession();
        BookOpContext boc = (BookOpContext)session.getAttribute(Globals.strContextAttrName);
        // Only a cached context for the same book ID is removed; a context for a different book
        // stays in the session.
        if (boc != null && strBookId.equals(boc.m_strBookId))
        {
            session.removeAttribute(Globals.strContextAttrName);
        }
    }
}
