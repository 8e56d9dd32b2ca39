/*
 * Creates a folder for the user both as a directory on disk and as a database record. The
 * directory name is taken from the caption and made unique under the user's folder, and the
 * directory is created. Then the caption is made unique among the user's folders, and createFolder
 * stores it with the path relative to the base directory.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.io.File;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Create operation for a folder
 */

public class CreateFolderHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Exception
	{

		// Get folder name

		String strFolderCaption = req.getParameter("FolderName");
		if (strFolderCaption == null)
			throw (new Exception("Folder caption not specified"));
		if (strFolderCaption.length() == 0)
			throw (new Exception("Folder caption cannot be blank"));

		// Create local disk folder

		String strDirName = "";
		// Keeps only lowercase letters and digits from the lowercased caption and stops at 10
		// characters, so "My Photos #3" gives "myphotos3".
		for (int index = 0; index < strFolderCaption.length(); index++)
		{
			char ch = strFolderCaption.toLowerCase().charAt(index);
			if (ch >= '0' && ch <= 'z' && (ch <= '9' || ch >= 'a'))	// Valid character
			{
				strDirName += ch + "";
				if (strDirName.length() >= 10)
					break;
			}
		}
		String strBaseDirName = strDirName;

		int tries = 0;
		String strFullDirName;
		File dir;

		// Tries the base name first, then base_0, base_1 and so on, until no file or directory of
		// that name exists.
		while (true)
		{
			strFullDirName = ctx.getInitParameter(Globals.strBaseDirPropName) + "/" + user.getUserFolderName() + "/" + strDirName;
			dir = new File(strFullDirName);
			if (dir.exists() == false)
				break;
			strDirName = strBaseDirName + "_" + tries;
			tries++;
		}

		// mkdir creates only the last path element, so the user's folder must already exist.
		if (dir.mkdir() == false)
			throw (new Exception("Unable to create directory: " + strFullDirName));

		// Create DB record

		tries = 0;
		String strBaseCaption = strFolderCaption;
		// Caption suffixes start at (1) and do not depend on the directory suffix: "Photos"
		// becomes "Photos(1)" if that caption is taken.
		while (user.hasFolderWithName(strFolderCaption) == true)
		{
			tries++;
			strFolderCaption = strBaseCaption + "(" + tries + ")";
		}

		strDirName = user.getUserFolderName() + "/" + strDirName;
		user.createFolder(strFolderCaption, strDirName);
	}
}
