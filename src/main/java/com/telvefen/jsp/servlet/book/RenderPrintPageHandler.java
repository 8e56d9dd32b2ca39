/*
 * Serves a book page as a rendered image for printing, choosing the page by its ID or, failing
 * that, the first page of the book given as AID. A conditional request whose If-Modified-Since is
 * not older than the page's last change gets 304 with no body. Otherwise the page layout XML is
 * rendered with the requested size, colors, format and quality, plus a watermark render spec when
 * GetWaterMark reports that a partner size limit applies. The bytes are written with Last-Modified
 * and an Expires date one day in the past.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookPage;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.util.Globals;

import java.awt.Color;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This object renders the layout of a book page for printing.
 */

public class RenderPrintPageHandler extends BookEditHandler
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
		JPxDirect 				pxd;
		String 					strPageID;
		String					strBookID;
		String					strPadding, strBackColor, strFillColor, strPromptText;
		String					strFmt;
		Color					cPadColor, cBackColor, cFillColor;
		int						iWidth, iHeight;			
		byte[]					abyImageData;
		long					liModifiedTime;
		long					liQueryTime;
	
		pxd = PxDirect.Create(ctx, con, null);
		
		strPageID = req.getParameter("ID");
		if (null == strPageID)
		{
			strBookID = req.getParameter("AID");
			if (null == strBookID)
			{
				throw new Exception ("Either Album ID or Page ID must be specified");
			}
			
			Book book = Book.getById(con, strBookID);
			if (book == null)
			{
				throw new Exception ("No Album with ID "+strBookID+" was found.");
			}
			
			strPageID = book.getFirstPageId();
		}
		
		BookPage page = BookPage.getById(con, strPageID);
		if (page == null)
		{
			throw new Exception ("No page with ID "+strPageID+" was found.");
		}
		
		// getDateHeader yields -1 when the header is absent, so the freshness check runs only for
		// conditional requests.
		liQueryTime = req.getDateHeader("If-Modified-Since");
		if (-1L != liQueryTime)
		{
			liModifiedTime = page.getLastModified().getTime();
			// Dropping the milliseconds matches the whole-second precision of HTTP dates, e.g.
			// 1700000000789 becomes 1700000000000, so a header echoing the earlier Last-Modified
			// compares equal and yields 304.
			liModifiedTime /= 1000;
			liModifiedTime *= 1000;
			
			if (liModifiedTime <= liQueryTime)
			{
				ctx.log("Returning NOT_MODIFIED");
				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}

		iWidth = EditServletBase.getIntParameter(req, "width");
		// -1 also makes GetWaterMark treat the dimension as exceeding any partner limit.
		if (iWidth == 0)
		{
			iWidth = -1; // use default image size
		}

		iHeight = EditServletBase.getIntParameter(req, "height");
		if (iHeight == 0)
		{
			iHeight = -1; // use default image size
		}

		strPadding = req.getParameter("Pad");
		// Only Pad falls back to an empty string before color lookup; a missing Back or Fill is
		// passed to getColor as null.
		if (strPadding == null) strPadding = "";

		strBackColor = req.getParameter("Back");
		strFillColor = req.getParameter("Fill");
		strPromptText = req.getParameter("Prompt");

		cPadColor = Globals.getColor(strPadding);
		cBackColor = Globals.getColor(strBackColor);
		cFillColor = Globals.getColor(strFillColor);
		
		String strRenderSpecs = "";
		
		// The same RenderSpecs string goes into both the render call and the cache name, so the
		// watermark choice is part of what the cache name is built from.
		String strWaterMark = GetWaterMark(Globals.getPartnerCode(ctx), pxd, req, iWidth, iHeight);
		if (strWaterMark != null)
			strRenderSpecs = "<RenderSpecs> " + strWaterMark + "</RenderSpecs>";
		
		strFmt = req.getParameter("fmt");
		if (strFmt == null) 
			strFmt = "JPEG";
		
		// The crop rectangle starts at 0,0 and spans the full requested size, and quality Q
		// defaults to 0.
		abyImageData = pxd.RenderCroppedPrintPage(
							page.getLayoutXml(), iWidth, iHeight, 
							0, 0, iWidth, iHeight, 
							strFmt, 
							EditServletBase.getIntParameterDefault(req, "Q", 0), 
		   					cPadColor, cBackColor, cFillColor, strPromptText, req.getParameter("CI"), 
		   					Globals.getPageCacheName(ctx, page.getId(), iWidth, iHeight, cPadColor, strFmt, strRenderSpecs),
		   					-1,
		   					strRenderSpecs);
		
		// Turn off client caching - we do it ourselves
		resp.setDateHeader("Expires", System.currentTimeMillis() - 24L * 3600L * 1000L);
		// Last-Modified carries full milliseconds; the next conditional request is compared
		// against the truncated value above.
		resp.setDateHeader("Last-Modified", page.getLastModified().getTime());
		resp.setContentType(EditServletBase.getContentType(ctx, strFmt));
		resp.getOutputStream().write(abyImageData);
	}
	
	/**
	 * Returns the partner's watermark markup when a positive MaxPageDim applies and is exceeded,
	 * else null; the limit is lifted when request parameter SWd equals the configured SecretWord.
	 */
	private String GetWaterMark(String strPartnerCode, 
				 JPxDirect pxd,  
				 HttpServletRequest req, 
				 int iWidth, int iHeight)
	{
		int iMaxPageDim = 0;
		String strWaterMark = "";
		String strSecretWord = null;

		try
		{
			// Any exception here is swallowed; a missing or unparsable MaxPageDim leaves the limit
			// at 0, and the remaining two lookups are skipped.
			iMaxPageDim = Integer.parseInt(pxd.GetPartnerProperty(strPartnerCode, "MaxPageDim"));
			strWaterMark = pxd.GetPartnerProperty(strPartnerCode, "WaterMark");
			strSecretWord = pxd.GetPartnerProperty(strPartnerCode, "SecretWord");
		}
		catch (Exception ex) {}
		
		// When partner properties give no limit, site properties named
		// telvefen.partner.<code>.<name> are tried, with the same swallowing of failures.
		if (0 == iMaxPageDim)
		{
			try
			{
				iMaxPageDim = Integer.parseInt(pxd.GetSiteProperty("telvefen.partner." +strPartnerCode+".MaxPageDim"));
				strWaterMark = pxd.GetSiteProperty("telvefen.partner." +strPartnerCode+".WaterMark");
				strSecretWord = pxd.GetSiteProperty("telvefen.partner." +strPartnerCode+".SecretWord");
			}
			catch (Exception ex) {}
		}

		if (iMaxPageDim > 0 && strSecretWord != null)
		{
			String strInputSecret = req.getParameter("SWd");
			if (strInputSecret != null && strSecretWord.compareTo(strInputSecret) == 0)
		    	iMaxPageDim = 0;
		}

		if (iMaxPageDim > 0)
		{
			// With MaxPageDim 800, width 1024 or an unspecified height returns the watermark,
			// while 600 by 600 returns null.
			if ((iWidth > iMaxPageDim || iWidth == -1) ||
		    	(iHeight > iMaxPageDim || iHeight == -1))
		    	return strWaterMark;
		}

		return null;
	}

}
