/*
 * Synchronises the pages of the book RefID with a pipe-separated list sent by the client. Pages
 * whose IDs appear in InitPgs are updated in place and their cached print renders cleared; others
 * are created; InitPgs entries missing from the list are deleted. The book's page order is then
 * set to the submitted order, status raised to at least saved, and a summary of each change is
 * printed as the response.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Book editing initiated by user.
 */

public class SubmitPrintsHandler extends BookEditHandler
{

	public void
	service(
	  ServletContext 		ctx,
	  HttpServletRequest 	req,
	  HttpServletResponse 	resp,
	  HttpSession			sess,
	  Connection			con)
	
	  throws Throwable
	{
		// retrieve HTTP request parameters
		String strPages = req.getParameter("Pages");
		String strFmt = req.getParameter("fmt");
		String strInitPages = req.getParameter("InitPgs");
		String strRefID = req.getParameter("RefID");
		
		/*
		 *	Pages is encoded as: {number of pages}|{LayoutID}|{PageID}|{LayoutXML}|...
		 *
		 *	Pages listed in InitPgs (after its first element) are updated, all others are created.
		 *	Pages listed in InitPgs but not included in Pages are deleted from database.
		 *
		 *	Response: 0={number of page updates},{PageID},{U|N|D},...
		 */
		
		if (strPages == null)
		{
			throw new Exception ("Pages must be non-null");
		}

		if (strInitPages == null)
		{
			throw new Exception ("InitPgs must be non-null");
		}

		if (strRefID == null)
		{
			throw new Exception ("RefID must be non-null");
		}

		if (strFmt != null && strFmt.equals("ZXML"))
		{
			// ZXML means Pages arrives as base64-encoded zipped text and must be decoded before
			// splitting.
			strPages = Globals.decodeBase64Zip(strPages);
		}
		
		String[] astrInitPages = Globals.splitString(strInitPages, ",");
		Properties knownPages = new Properties();
		// Element 0 of InitPgs is skipped; each later ID starts with an empty marker meaning not
		// seen in Pages yet.
		for (int i = 1; i < astrInitPages.length; i++)
			knownPages.setProperty(astrInitPages[i], "");
		
		String[] astrPages = Globals.splitString(strPages, "|");
		int iNumPages = Integer.parseInt(astrPages[0]);
		
		// Each page takes three elements after the count, e.g. 2 pages need 1 + 3 * 2 = 7
		// elements.
		if (astrPages.length != 3 * iNumPages + 1)
		{
			throw new Exception ("Inconsistent page count in Pages parameter: expected "+(3 * iNumPages + 1)+" elements but found "+astrPages.length);
		}
		
		String strPagesInfo = "";
		int iNumPageUpdates = 0;
		
		JPxDirect pxd = PxDirect.Create(ctx, con, null);
		
		Book book = Book.getById(con, strRefID);
		if (book == null)
		{
			throw new Exception ("No Book with ID="+strRefID+" was found.");
		}
		
		Vector vPages = new Vector();
		
		for (int i = 0; i < iNumPages; i++)
		{
			String strLayoutId 	= astrPages[3 * i + 1]; 
			String strPageId = astrPages[3 * i + 2];
			String strPageXML 	= astrPages[3 * i + 3];

			// A known page must belong to this book before its XML is replaced; marking it "1"
			// spares it from deletion, and an ID repeated in Pages is updated again.
			if (knownPages.containsKey(strPageId))
			{
				ctx.log ("BookEditServlet: updating page "+strPageId);

				BookPage page = BookPage.getById(con, strPageId);
				if (page == null || !book.getId().equals(page.getBookId()))
				{
					throw new Exception ("No page with ID="+strPageId+" was found in Book "+strRefID);
				}
				page.setLayoutXml(strPageXML);
				page.update(null);
				pxd.ClearPrintPageCache(page.getId());
				knownPages.setProperty(strPageId, "1");
				
				vPages.addElement(page.getId());
				strPagesInfo += ","+strPageId+","+"U";
			}
			else
			{
				// A new page's server-assigned ID replaces the client's ID in both the order list
				// and the response.
				BookPage page = book.createPage(strLayoutId, strPageXML);
				ctx.log ("BookEditServlet: created new page "+page.getId());
				strPageId = page.getId();
				vPages.addElement(strPageId);
				
				strPagesInfo += ","+strPageId+","+"N";
			}
			
			iNumPageUpdates++;
		}
		
		// delete pages that remain
		Enumeration enumKnown = knownPages.propertyNames();
		while (enumKnown.hasMoreElements())
		{
			String strPageId = (String)enumKnown.nextElement();
			// Entries still empty were not in Pages and are deleted; Properties gives no defined
			// order, so D entries appear in no set order.
			if (knownPages.getProperty(strPageId).length() == 0)
			{
				ctx.log ("BookEditServlet: deleting page "+strPageId);
				strPagesInfo += ","+strPageId+","+"D";
				BookPage page = BookPage.getById(con, strPageId);
				if (page == null || !book.getId().equals(page.getBookId()))
				{
					throw new Exception ("No page with ID="+strPageId+" was found in Book "+strRefID);
				}
				page.delete();
				iNumPageUpdates++;
			}
		}
		
		// vPages holds updated and created IDs in the order they came in Pages, which becomes the
		// book's page order.
		String[] astrIds = (String[])vPages.toArray(new String[0]);
		book.reorderPages(astrIds, null);
		if (book.getStatus() < Book.STATUS_SAVED)
		{
			book.setStatus(Book.STATUS_SAVED);
		}
		book.update(null);

		// E.g. one update, one creation and one deletion give "0=3,p1,U,p9,N,p4,D".
		strPagesInfo = "0="+iNumPageUpdates + strPagesInfo;
		ctx.log ("BookEditServlet: result - "+strPagesInfo);
		
		resp.getWriter().print(strPagesInfo);
	}


}
