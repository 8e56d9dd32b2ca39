/*
 * Renames one of the user's folders to the Caption parameter. A missing FID, or a folder the user
 * does not own, is not treated as an error: the "Referer" request attribute is set to the home
 * page and the method returns with nothing changed.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class RenameFolderHandler extends SchemaActionHandler
{
    public void service(ServletContext ctx,
                        HttpServletRequest req,
                        java.sql.Connection con,
                        User user) throws Exception
    {
        String strFolderId = req.getParameter("FID");
        if (strFolderId==null)
        {
            // Tampering
            req.setAttribute("Referer", Globals.strHomePage);
            return;
        }
        else
        {
            if (!user.ownsFolder(strFolderId))
            {
                // Permissions
                req.setAttribute("Referer", Globals.strHomePage);
                return;
            }
            
            Folder folder = user.getFolderWithId(strFolderId);
            String strCaption = req.getParameter("Caption");
            // A missing Caption saves nothing, but an empty one is accepted and stored as the new
            // name.
            if (strCaption!=null)
            {
                folder.setName(strCaption);
                folder.update(user.getId());
            }
        }
    }
}
