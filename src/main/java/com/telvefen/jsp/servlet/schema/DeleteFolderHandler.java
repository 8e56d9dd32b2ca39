/*
 * Deletes a folder the user owns, either by erasing it or by marking it deleted, and then calls
 * update on the first folder returned by getFolders. A missing or unowned folder ID sets Referer
 * to the home page and returns.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Delete operation for a folder
 */

public class DeleteFolderHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		String strFolderId = req.getParameter("FID");
		if (strFolderId == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		if (user.ownsFolder(strFolderId) == false)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		Folder folder = user.getFolderWithId(strFolderId);

		// Handle Erase as opposed to delete option

		String strEraseOpt = req.getParameter("Erase");
		boolean bReallyErase = false;
		if (strEraseOpt != null && strEraseOpt.equals("1"))
			bReallyErase = true;

		// Erasing passes the configured base directory to Folder.delete; a soft delete sets the
		// deleted flag and saves it with the user's ID.
		if (bReallyErase == true)
			folder.delete(ctx.getInitParameter(Globals.strBaseDirPropName));
		else
		{
			folder.setDeleted(true);
			folder.update(user.getId());
		}

		// When the user has no folders the method ends here; otherwise only element 0 is updated.
		Vector vFolders = user.getFolders();
		if (vFolders.size() == 0)
			return;

		Folder otherFolder = (Folder) vFolders.elementAt(0);
		otherFolder.update(user.getId());
	}
}
