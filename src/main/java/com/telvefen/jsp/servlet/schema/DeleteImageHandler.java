/*
 * Deletes a comma-separated list of images from one folder the user owns. The folder is checked
 * once, then each image ID is checked against that folder and the image is erased or marked
 * deleted. The folder is updated once at the end.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Delete operation for a
 * list of images
 */

public class DeleteImageHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{

		// Gather image information

		String strImageIds = req.getParameter("IID");
		if (strImageIds == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		// IID may hold several IDs separated by commas, and splitString breaks them apart.
		String astrImageIds[] = Globals.splitString(strImageIds, ",");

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
		for (int iImage = 0; iImage < astrImageIds.length; iImage++)
		{
			String strImageId = astrImageIds[iImage];

			// An ID the folder does not own sets Referer to the home page but skips only that ID,
			// and the remaining images are still processed.
			if (folder.ownsImage(strImageId) == false)
			{
				req.setAttribute("Referer", Globals.strHomePage);
				continue;
			}

			Image image = folder.getImageWithId(strImageId);

			// Handle Erase as opposed to delete option

			String strEraseOpt = req.getParameter("Erase");
			boolean bReallyErase = false;
			if (strEraseOpt != null && strEraseOpt.equals("1"))
				bReallyErase = true;

			if (bReallyErase == true)
				image.delete(ctx.getInitParameter(Globals.strBaseDirPropName));
			else
			{
				image.setDeleted(true);
				image.update(user.getId());
			}
		}

		// The folder is updated even if every ID was skipped.
		folder.update(user.getId());
	}
}
