/*
 * Creates a book for the user with a unique title, then fills it with pages from a package.
 * Required parameters are checked first, and the title is made unique against the user's books.
 * The book is then created, and the package's page list is read from the PxAlbumPackage table and
 * passed to createPagesFromPackage along with the optional caption.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet to process schema Create operation for a book
 */

public class CreateBookHandler extends SchemaActionHandler
{
	public void service(ServletContext ctx, HttpServletRequest req, Connection con, User user)
				throws Throwable
	{
		String strBookTitle = req.getParameter("BookTitle");
		if (strBookTitle == null)
			throw (new Exception("Book title not specified"));
		if (strBookTitle.length() == 0)
			throw (new Exception("Book title cannot be blank"));

		String strRenderOpt = req.getParameter("RenderOpt");

		String strPackageId = req.getParameter("PackageID");
		if (strPackageId == null)
			throw (new Exception("Package ID not specified"));

		String strCaption = req.getParameter("Caption");

		// Appends a counter until the title is unused: if "Trip" and "Trip(1)" both exist, the
		// book is titled "Trip(2)".
		int tries = 0;
		String strBaseTitle = strBookTitle;
		while (user.hasBookWithTitle(strBookTitle) == true)
		{
			tries++;
			strBookTitle = strBaseTitle + "(" + tries + ")";
		}

		Book book = user.createBook(strBookTitle);
		// RenderOpt is optional, but when it is present it must parse as an integer or parseInt
		// throws.
		if (strRenderOpt != null)
			book.setRenderOpt(Integer.parseInt(strRenderOpt));

		PreparedStatement stmt = con.prepareStatement("select * from PxAlbumPackage where PackageID=?");
		String strPackageList = "";
		try
		{
			stmt.setString(1, strPackageId);
			ResultSet rs = stmt.executeQuery();
			try
			{
				// An unknown package ID raises an error here, after createBook has already run.
				if (rs.next() == false)
					throw (new Exception("Package ID " + strPackageId + " is invalid"));
				strPackageList = rs.getString("PackageList");
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			stmt.close();
		}

		book.createPagesFromPackage(ctx, strPackageList, strCaption);
	}
}
