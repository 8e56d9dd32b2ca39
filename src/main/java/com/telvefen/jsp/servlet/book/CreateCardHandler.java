/*
 * Creates a greeting card from form parameters and redirects back to the referring page with the
 * new CardID. A user who is not logged in is sent to the login page. The product, package, image,
 * title and greeting are required, and the background is optional. The image must sit in a folder
 * the user owns. Its locator is built the same way as in CreateCalendarHandler. The PxCard XML is
 * passed to PxDirect.CreateCardFromXML.
 */
package com.telvefen.jsp.servlet.book;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.core.PxEscStrUtils;
import com.telvefen.jsp.beans.schema.Image;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.servlet.EditServletBase;
import com.telvefen.jsp.util.Globals;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CreateCardHandler extends BookEditHandler
{
    public void service (ServletContext ctx, HttpServletRequest req, HttpServletResponse res, HttpSession sess, Connection con)
        throws Throwable
    {
        // Get the User
        User user = EditServletBase.getUser(con, req, sess);

        if (null == user)
        {
            res.sendRedirect(Globals.strLoginPage);
            return;
        }

        // Get the Product Id
        String strProductID = req.getParameter("ProductID");
        if (null == strProductID)
        {
            throw new Exception("ProductID not specified");
        }

        // Get the Package Id
        String strPackageID = req.getParameter("PackageID");
        if (null == strPackageID)
        {
            throw new Exception("PackageID not specified");
        }

        // Get the ImageID
        String strImageID = req.getParameter("ImageID");
        if (null == strImageID)
        {
            throw new Exception("ImageID not specified");
        }

        // Get the Background
        String strBackground = req.getParameter("Background");
        if (null != strBackground)
        {
            // Any background value containing "$Blank" counts as no background. The Background
            // element is still written, holding whatever XMLEscape gives for null.
            if (-1 != strBackground.indexOf("$Blank"))
            {
                strBackground = null;
            }
        }

        // Get the Title
        String strTitle = req.getParameter("Title");
        if (null == strTitle)
        {
            throw new Exception("Title not specified");
        }

        // Get the Greeting
        String strGreeting = req.getParameter("Greeting");
        if (null == strGreeting)
        {
            throw new Exception("Greeting not specified");
        }

        // Get the PxDirect
        JPxDirect pxd = PxDirect.Create(ctx, con, null);

        // Construct the XML
        StringBuffer sb = new StringBuffer(100);

        sb.append("<PxCard>\n");
        sb.append("  <ProductID>").append(Globals.XMLEscape(strProductID)).append("</ProductID>\n");
        sb.append("  <PkgID>").append(Globals.XMLEscape(strPackageID)).append("</PkgID>\n");
        // The ownership check runs after ProductID and PkgID are appended, but a failure still
        // throws before CreateCardFromXML, so no card is created.
        Image image = Image.getById(con, strImageID);
        if (null == image || !user.ownsFolder(image.getFolderId()))
        {
            throw new Exception("Invalid access - image is not owned by the authenticated user");
        }
        String strBaseURL = ctx.getInitParameter(Globals.strBaseUrlPropName);
        sb.append("  <Image>").append(Globals.XMLEscape("imglst://" +
            PxEscStrUtils.escape("efs://" + pxd.EncryptUrl(strBaseURL + "/" + image.getPath()))
            )).append("</Image>\n");
        sb.append("  <Background>").append(Globals.XMLEscape(strBackground)).append("</Background>\n");
        sb.append("  <Greeting>").append(Globals.XMLEscape(strGreeting)).append("</Greeting>\n");
        sb.append("  <Title>").append(Globals.XMLEscape(strTitle)).append("</Title>\n");
        sb.append("</PxCard>");

        // Create the Card
        String strXML = new String(sb);
        String strPxUserId = user.getPxUserId();
        // A non-numeric PxUserId throws NumberFormatException here, after the XML is built but
        // before the card is created.
        int iUserId = Integer.parseInt(strPxUserId);
        String strCardID = pxd.CreateCardFromXML(iUserId, strXML, null);

        // Obtain the redirection URL
        String strDest = (String)req.getAttribute("Referer");
        if (null == strDest)
        {
            strDest = req.getParameter("Referer");
        }
        if (null == strDest)
        {
            strDest = req.getHeader("Referer");
        }
        // If getLocalUrl returns null, no redirect is sent.
        strDest = EditServletBase.getLocalUrl(req, strDest);
        if (null != strDest)
        {
            // The CardID is joined with "?" or "&" depending on whether the URL already has a
            // query string.
            if (-1 == strDest.indexOf("?"))
            {
                strDest += "?";
            }
            else
            {
                strDest += "&";
            }
            strDest += "CardID=" + strCardID;
            res.sendRedirect(strDest);
        }
    }
}
