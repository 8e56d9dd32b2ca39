/*
 * Renames a book for the authenticated user. BookID and BookTitle are required, and an empty title
 * is rejected. The user must own the book before it is loaded, retitled and saved under the user's
 * ID.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class RenameBookHandler extends SchemaActionHandler
{
    public void service(ServletContext ctx,
                        HttpServletRequest req,
                        java.sql.Connection con,
                        User user) throws Exception
    {
        String strBookId = req.getParameter("BookID");
        if (strBookId == null)
            throw new Exception("Book ID not specified");

        String strTitle = req.getParameter("BookTitle");
        if (strTitle == null)
            throw new Exception("Book title not specified");
        if (strTitle.length()==0)
            throw new Exception("Book title cannot be blank");
        // Ownership is checked before the book is loaded, so another user's book is never read or
        // changed here.
        if (!user.ownsBook(strBookId))
            throw new Exception("Invalid access - book is not owned by the authenticated user");

        Book book = Book.getById(con, strBookId);
        book.setTitle(strTitle);
        book.update(user.getId());
    }
}
