/*
 * Creates a new book for the logged-in user from request parameters and a list of the user's
 * images, then redirects back with the new book's id. The handler resolves the session user first
 * and sends anonymous requests to the login page. It then checks the required parameters, reads
 * numeric options and optional cover preferences, and builds a PxAlbumInfo XML document: product,
 * options, a two-page package, caption, description and one Image entry per id. Each image must
 * exist and lie in a folder the user owns. The XML goes to the engine's CreateAlbumFromXML under
 * the user's numeric Px id.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.core.PxEscStrUtils;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateBookHandler extends BookEditHandler
{
    /**
     * When this bit is set in ImageOpt, ImageCaption is left out of every image entry.
     */
    static final int sm_IONoCaption = 0x0001;

	public void service(
	    ServletContext ctx,
        HttpServletRequest req, 
        HttpServletResponse resp, 
        HttpSession session, 
        Connection con) throws Throwable
   {
	    // get the current user
        String strUserId = null;
        SessionContext sc = (SessionContext) session.getAttribute(Globals.strUserContextPropName);
        if (sc != null) strUserId = sc.UID; 
        
        User user = null;
        if (strUserId != null)
        {
            user = User.getById(con, strUserId);
        }
		// Without a resolvable user, the handler redirects to login and returns before reading any
		// parameter.
		if (user == null)
		{
		    resp.sendRedirect(Globals.strLoginPage);
		    return;
		}
	    
	    // required parameters
	    
	    String strImageIds = req.getParameter("ImageIDs");
        if (strImageIds == null) throw new Exception("ImageIDs not specified");
        // ImageIDs is a comma-separated list; each entry is looked up and checked in the image
        // loop below.
        String[] astrImageIds = Globals.splitString(strImageIds, ",");
	    
        
        String strProductID = req.getParameter("ProductID");
        if (strProductID == null) throw new Exception("ProductID not specified");

	    String strCoverID = req.getParameter("CoverID");
        if (strCoverID == null) throw new Exception("CoverID not specified");

	    String strLayoutID = req.getParameter("LayoutID");
        if (strLayoutID == null) throw new Exception("LayoutID not specified");
        
        // optional parameters

        String strBackground = req.getParameter("Background");
        // Any Background value that contains $Blank is treated as absent, so no Background element
        // is written.
        if (strBackground != null && strBackground.indexOf("$Blank") != -1) 
            strBackground = null;
        
        String strTitle = req.getParameter("Title");
        if (strTitle == null) throw new Exception("Title not specified");

        String strCaption = req.getParameter("Caption");
        
		String strRenderOpt = req.getParameter("RenderOpt");
		// Numeric options default to RenderOpt 0, LayoutOpt 1, PrintOpt 0 and ImageOpt 0; a
		// non-numeric value makes Integer.parseInt throw NumberFormatException out of service.
		int iRenderOpt = 0;
		if (strRenderOpt != null)
		    iRenderOpt = Integer.parseInt(strRenderOpt);
		
		String strLayoutOpt = req.getParameter("LayoutOpt");
		int iLayoutOpt = 1;
		if (strLayoutOpt != null)
		    iLayoutOpt = Integer.parseInt(strLayoutOpt);
		
		String strPrintOpt = req.getParameter("PrintOpt");
		int iPrintOpt = 0;
		if (strPrintOpt != null)
		    iPrintOpt = Integer.parseInt(strPrintOpt);
		
		String strImageOpt = req.getParameter("ImageOpt");
		int iImageOpt = 0;
		if (strImageOpt != null)
		    iImageOpt = Integer.parseInt(strImageOpt);
		
		// cover prefs: the CoverOptions element is written only if any of them is given
        
		boolean bCoverOptions = false;
		String strCoverColor = req.getParameter("CoverColor");
		bCoverOptions |= (strCoverColor != null);
		String strCoverType = req.getParameter("CoverType");
		bCoverOptions |= (strCoverType != null);
		String strLamination = req.getParameter("Lamination");
		bCoverOptions |= (strLamination != null);
		String strSlipcase = req.getParameter("SlipCase");
		bCoverOptions |= (strSlipcase != null);

	    // The initial capacity is a size hint of 100 characters per image; the buffer grows as
	    // needed.
	    StringBuffer sb = new StringBuffer(astrImageIds.length*100);
	    sb.append("<PxAlbumInfo>\n");
        
        // Each string value from the request goes through Globals.XMLEscape before it enters the
        // document; the integer options are written as parsed.
        sb.append("  <ProductID>"+Globals.XMLEscape(strProductID)+"</ProductID>\n");
        sb.append("  <LayoutOptions>"+iLayoutOpt+"</LayoutOptions>\n");
        sb.append("  <RenderOptions>"+iRenderOpt+"</RenderOptions>\n");
        sb.append("  <PrintOptions>"+iPrintOpt+"</PrintOptions>\n");

        if (bCoverOptions)
		{	  
            sb.append("  <CoverOptions>\n");
            if (strCoverColor != null)
            {
                sb.append("    <CoverColor>"+Globals.XMLEscape(strCoverColor)+"</CoverColor>\n");
            }
            if (strCoverType != null)
            {
                sb.append("    <CoverType>"+Globals.XMLEscape(strCoverType)+"</CoverType>\n");
            }
            if (strLamination != null)
            {
                sb.append("    <Lamination>"+Globals.XMLEscape(strLamination)+"</Lamination>\n");
            }
            if (strSlipcase != null)
            {
                sb.append("    <SlipCase>"+Globals.XMLEscape(strSlipcase)+"</SlipCase>\n");
            }
            sb.append("  </CoverOptions>\n");
		}        
        
        sb.append("  <Package>\n");
        // The package holds two pages: the first takes CoverID as its layout, the second takes
        // LayoutID plus the optional background.
        sb.append("    <Page><LayoutID>"+Globals.XMLEscape(strCoverID)+"</LayoutID></Page>\n");
        sb.append("    <Page>\n");
        sb.append("      <LayoutID>"+Globals.XMLEscape(strLayoutID)+"</LayoutID>\n");
        if (strBackground != null)
            sb.append("      <Background>"+Globals.XMLEscape(strBackground)+"</Background>\n");  
        sb.append("    </Page>\n");    
        sb.append("  </Package>\n");
        
        if (strCaption != null)
        {
            sb.append("  <Caption>"+Globals.XMLEscape(strCaption)+"</Caption>\n");
        };

        // The required Title is written as the album's Description.
        sb.append("  <Description>"+Globals.XMLEscape(strTitle)+"</Description>\n");

        // get image filenames  
        
        sb.append("  <Images>\n");
                
        // One engine both encrypts the image URLs and creates the album, on the same connection.
        JPxDirect pxd = PxDirect.Create(ctx, con, null);
        String strBaseURL = ctx.getInitParameter(Globals.strBaseUrlPropName);
        
        for (int i = 0; i < astrImageIds.length; i++)
        {
            Image image = Image.getById(con, astrImageIds[i]);
            // A missing image, or one in a folder the user does not own, aborts the whole request
            // with an exception, so no album is created from a partial list.
            if (image == null || !user.ownsFolder(image.getFolderId()))
                throw new Exception("Invalid access - image is not owned by the authenticated user");
            
	        sb.append("    <Image>\n");
	        // Example: ImageOpt=3 gives 3 & 1 = 1, so captions are left out; ImageOpt=2 gives 2 &
	        // 1 = 0, so they are kept.
	        if ((iImageOpt & sm_IONoCaption) == 0)
	            sb.append("      <ImageCaption>" + Globals.XMLEscape(image.getCaption()) + "</ImageCaption>\n");
	        sb.append("      <ImageLocator>\n");
	        sb.append("        <HiResLocator>" 
	               + Globals.XMLEscape("imglst://"
		        		+ PxEscStrUtils.escape("efs://"
				        		+ pxd.EncryptUrl(strBaseURL + "/" + image.getPath()))) 
	                + "</HiResLocator>\n");
	        sb.append("      </ImageLocator>\n");
	        sb.append("    </Image>\n");
        }
        
        sb.append("  </Images>\n");
        sb.append("</PxAlbumInfo>");
        String strXML = new String(sb);

        String strPxUserId = user.getPxUserId();
        // The Px user id is stored as a string; parseInt throws NumberFormatException if it is not
        // a valid int.
        int iUserId = Integer.parseInt(strPxUserId);
        
        // The full generated XML is written to the servlet log before the album is created.
        ctx.log("CreateBookHandler: strXML="+strXML);
        String strBookID = pxd.CreateAlbumFromXML(iUserId, strXML, 0, null);
        
        String strDest = (String) req.getAttribute("Referer");
        if (strDest == null) strDest = req.getParameter("Referer");
        if (strDest == null) strDest = req.getHeader("Referer");
        strDest = EditServletBase.getLocalUrl(req, strDest);
        if (strDest != null) 
        {
            // The book id is added as a query parameter: /books becomes /books?BookID=id, and
            // /books?a=1 becomes /books?a=1&BookID=id. Without a local destination, no redirect is
            // sent.
            if (-1 == strDest.indexOf("?")) strDest += "?";
            else strDest += "&";
            strDest += "BookID=" + strBookID;
            resp.sendRedirect(strDest);
        }
   }
}
