/*
 * Registers a new user account. It validates the sign-up fields, creates the user record, reserves
 * a unique home directory under the base directory and saves the chosen folder name back to the
 * record. It then signs the user in by adding a UID cookie and storing a SessionContext in the
 * HTTP session. It takes the response as well, which it uses to add the cookie, and requiresUser
 * returns false.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.io.File;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to process schema Create operation for a user
 */

public class CreateUserHandler extends SchemaActionHandler
{
	/**
	 * Every required field must be present and non-blank, and the first failure throws an
	 * Exception that names the field.
	 */
	public void serviceEx(ServletContext ctx, HttpServletRequest req,
			HttpServletResponse resp, Connection con, User user)
				throws Throwable
	{
		String strPartnerCode = req.getParameter("PartnerCode");
		if (strPartnerCode == null)
			throw (new Exception("PartnerCode not specified"));
		if (strPartnerCode.length() == 0)
			throw (new Exception("PartnerCode cannot be blank"));

		String strEmailAddress = req.getParameter("EmailAddress");
		if (strEmailAddress == null)
			throw (new Exception("EmailAddress not specified"));
		if (strEmailAddress.length() == 0)
			throw (new Exception("EmailAddress cannot be blank"));

		String strPassword = req.getParameter("Password");
		if (strPassword == null)
			throw (new Exception("Password not specified"));
		if (strPassword.length() == 0)
			throw (new Exception("Password cannot be blank"));

		// Password2 is not checked for null on its own, so a missing Password2 fails the equals
		// test and is reported as a mismatch.
		String strPassword2 = req.getParameter("Password2");
		if (strPassword.equals(strPassword2) == false)
			throw (new Exception("Password and Password2 don't match"));

		String strFirstName = req.getParameter("FirstName");
		if (strFirstName == null)
			throw (new Exception("FirstName not specified"));
		if (strFirstName.length() == 0)
			throw (new Exception("FirstName cannot be blank"));

		String strLastName = req.getParameter("LastName");
		if (strLastName == null)
			throw (new Exception("LastName not specified"));
		if (strLastName.length() == 0)
			throw (new Exception("LastName cannot be blank"));

		// The record is created before the directory exists, so its folder name may change below
		// and is then saved with update.
		User newUser = User.newUser(con, ctx, strPartnerCode, strEmailAddress,
						strPassword,	strFirstName, strLastName);

		String strFolderName = newUser.getUserFolderName();
		int iTry = 0;

		// Loops until a free directory name is found: if "name" exists, the next tries are
		// "name_1", "name_2" and so on.
		while (true)
		{
			File folder = new File(ctx.getInitParameter(Globals.strBaseDirPropName) + "/" + strFolderName);
			if (folder.exists() == true)
			{
				iTry++;
				strFolderName = newUser.getUserFolderName() + "_" + iTry;
				continue;
			}

			folder.mkdirs();
			newUser.setUserFolderName(strFolderName);
			newUser.update();
			Cookie uid = new Cookie("UID", newUser.getId());
			resp.addCookie(uid);
			req.getSession().setAttribute(Globals.strUserContextPropName, new SessionContext(newUser));

			break;
		}

	}

	/**
	 * Reports that no signed-in user is needed, since this handler creates the user.
	 */
	public boolean requiresUser()
	{
		return (false);
	}
}
