/*
 * Copies or moves a comma-separated list of images from a source folder to a destination folder,
 * both owned by the user. Every image ID and both folders are validated before any file is
 * touched. Each image's file is then copied byte for byte into a new file created by the
 * destination folder and registered there as a new image. For a move, the source image is also
 * erased or marked deleted, and a failure while copying removes the partly written file and
 * rethrows.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Move or copy operation for
 * a list of images
 */

public class MoveImageHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{
		// Get list of images to be moved

		String strImageId = req.getParameter("IID");
		if (strImageId == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		String astrImageIds[] = Globals.splitString(strImageId, ",");

		// Gather required info

		String strFolderId = req.getParameter("SFID");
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

		// All IDs are checked before anything is copied, so one unowned ID ends the whole request
		// with no images copied or moved.
		for (int i = 0; i < astrImageIds.length; i++)
		{
			if (folder.ownsImage(astrImageIds[i]) == false)
			{
				req.setAttribute("Referer", Globals.strHomePage);
				return;
			}
		}

		String strDestFolderId = req.getParameter("DFID");
		if (strDestFolderId == null)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		if (user.ownsFolder(strDestFolderId) == false)
		{
			req.setAttribute("Referer", Globals.strHomePage);
			return;
		}

		Folder destFolder = user.getFolderWithId(strDestFolderId);

		// Move or copy the images

		String strMoveOpt = req.getParameter("Move");
		boolean bMove = false;
		if (strMoveOpt != null && strMoveOpt.equals("1"))
			bMove = true;

		String strEraseOpt = req.getParameter("Erase");
		boolean bErase = false;
		if (strEraseOpt != null && strEraseOpt.equals("1"))
			bErase = true;

		for (int i = 0; i < astrImageIds.length; i++)
		{
			strImageId = astrImageIds[i];

			Image image = Image.getById(con, strImageId);
			File destFile = destFolder.createImagefile(ctx.getInitParameter(Globals.strBaseDirPropName), image.getFileName());

			FileInputStream finSrc = null;
			FileOutputStream foutDest = null;
			try
			{

				finSrc = new FileInputStream(ctx.getInitParameter(Globals.strBaseDirPropName) + "/" + image.getPath());
				foutDest = new FileOutputStream(destFile);

				// Copies in 32 KB blocks, using available() as the length: a 70,000-byte file
				// gives blocks of 32768, 32768 and 4464 bytes.
				int bufferSize = 32 * 1024;
				int remain = finSrc.available();
				byte[] abyBuffer = new byte[bufferSize];
				while (remain != 0)
				{
					int blockSize = bufferSize;
					if (blockSize > remain)
						blockSize = remain;
					finSrc.read(abyBuffer, 0, blockSize);
					foutDest.write(abyBuffer, 0, blockSize);
					remain -= blockSize;
				}

				finSrc.close();
				foutDest.close();

				// The new image's path is the destination folder path plus the created file's
				// name, and the new image keeps the source's original file name and caption.
				String strDestImagePath = destFolder.getPath() + "/" + destFile.getName();
				destFolder.createImage(strDestImagePath, image.getOriginalFileName(), image.getCaption());

				// For a move, the source folder is updated after each image rather than once at
				// the end.
				if (bMove == true)
				{
					if (bErase == true)
						image.delete(ctx.getInitParameter(Globals.strBaseDirPropName));
					else
					{
						image.setDeleted(true);
						image.update(user.getId());
					}
					folder.update(user.getId());
				}

				destFolder.update(user.getId());
			}
			catch (Exception e)
			{
				if (finSrc != null)
					finSrc.close();
				if (foutDest != null)
					foutDest.close();
				destFile.delete();
				throw (e);
			}
		}
	}
}
