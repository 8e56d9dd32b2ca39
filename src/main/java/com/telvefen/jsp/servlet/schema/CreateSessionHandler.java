/*
 * Opens an editing session for one image the user owns and sets the Referer attribute to the edit
 * page. If an ID is missing or an ownership check fails, Referer is set to the home page and the
 * method returns without error. Otherwise the image URL is passed to PxDirect's CreateSession, and
 * the resulting session ID is kept in the HTTP session.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Create operation for a session
 */

public class CreateSessionHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Throwable
	{
		String strImageId = req.getParameter("IID");
		if (strImageId == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		String strFolderId = req.getParameter("FID");
		if (strFolderId == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		// Ownership is checked in two steps: the folder must belong to the user, and then the
		// image must belong to that folder.
		if (user.ownsFolder(strFolderId) == false)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		Folder folder = user.getFolderWithId(strFolderId);

		if (folder.ownsImage(strImageId) == false)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		Image image = folder.getImageWithId(strImageId);

		// The URL is the configured base URL joined to the image's stored path with a slash.
		String strImageURL = ctx.getInitParameter(Globals.strBaseUrlPropName) + "/" + image.getPath();
		JPxDirect pxd = PxDirect.Create(ctx, con, "");
		String strSessionId = pxd.CreateSession(Globals.getPartnerCode(ctx), user.getId(), strImageURL, null);
		req.getSession().setAttribute("SID", strSessionId);
		req.getSession().setAttribute("IID", strImageId);
		req.getSession().setAttribute("FID", strFolderId);
		req.setAttribute("Referer", "EditImage.jsp");
	}
}
