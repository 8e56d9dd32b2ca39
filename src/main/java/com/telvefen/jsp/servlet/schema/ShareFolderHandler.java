/*
 * Follows the same flow as ShareBookHandler but for a folder. After validating FolderID, EntryIDs,
 * Subject and folder ownership, it creates one ShareSet and adds a FolderShare for each address
 * book entry owned by the user. When an SMTP host is configured, it passes each recipient's page
 * from FolderShareEmail.jsp to SMTPMail.AsyncSendPage. The share set's ID is returned in an "SSID"
 * cookie.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.FolderShare;
import com.telvefen.jsp.beans.schema.ShareSet;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;
import com.telvefen.jsp.util.SMTPMail;

import java.sql.Timestamp;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class ShareFolderHandler extends SchemaActionHandler
{
    /**
     * serviceEx is overridden because setting the cookie needs the response, which service does
     * not receive.
     */
    public void serviceEx(ServletContext ctx,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          java.sql.Connection con,
                          User user) throws Throwable
    {
        String strFolderId = req.getParameter("FolderID");
        if (strFolderId == null)
            throw new Exception("FolderID not specified");
        if (strFolderId.length()==0)
            throw new Exception("FolderID cannot be blank");

        String strGreeting = req.getParameter("Greeting");

        String strEntries = req.getParameter("EntryIDs");
        if (strEntries == null)
            throw new Exception("EntryIDs not specified");
        if (strEntries.length()==0)
            throw new Exception("EntryIDs cannot be blank");
        
        String strExpires = req.getParameter("Expires");

        Timestamp tsExpires = null;
        // Expires is optional and in seconds: "120" becomes 120000 ms, while an unparsable value
        // such as "soon" is ignored, leaving the share with a null expiry.
        if (strExpires != null)
        {
            try {
                long lExpires = Long.parseLong(strExpires);
                tsExpires = new Timestamp(lExpires * 1000L);
            }
            catch (java.lang.NumberFormatException nfe)
            {
                // Ignore; an unparsable value means no expiry
            }
        }
        
        String strSubject = req.getParameter("Subject");
        if (strSubject == null)
            throw new Exception("Subject not specified");
        if (strSubject.length()==0)
            throw new Exception("Subject cannot be blank");

        // Folder ownership is checked only after all parameters pass, and before the share set is
        // created.
        if (!user.ownsFolder(strFolderId))
            throw new Exception("Folder "+strFolderId+" is not owned by the authenticated user");

        // Create the share set
        ShareSet shares = ShareSet.newShareSet(con,
                                               user.getId(),
                                               strGreeting);

        // Add a share for the folder for each entry
        String[] astrEntryIds = Globals.splitString(strEntries,",");
        for (int iEntry=0; iEntry< astrEntryIds.length; iEntry++)
        {
            String strEntryId = astrEntryIds[iEntry];
            // Each entry ID is looked up and must exist and belong to the sharing user; otherwise
            // the loop stops with an exception after earlier shares and emails have already been
            // made.
            AddressBookEntry entry = AddressBookEntry.getAddressBookEntryById(con, strEntryId);
            if (entry==null)
               throw new Exception("Entry "+strEntryId+" does not exist");
            if (!user.getId().equals(entry.getUserId()))
               throw new Exception("Entry "+strEntryId+" does not belong to the authenticated user");
               
            FolderShare share = FolderShare.newFolderShare(con,
                                                           shares.getId(),
                                                           strEntryId,
                                                           strFolderId,
                                                           tsExpires);

            // Settings are read per entry; without an SMTP host the folder shares are still
            // created and no mail goes out.
            String strSMTPHost = ctx.getInitParameter(Globals.strSMTPHostPropName);
            String strSMTPAccount = ctx.getInitParameter(Globals.strSMTPAccountPropName);
            if (strSMTPHost!=null)
            {
                // The directory of the current request URL is the base for the email page, so
                // FolderShareEmail.jsp is expected to be served alongside this action.
                String strServer = new String(HttpUtils.getRequestURL(req));
                int iSlash = strServer.lastIndexOf("/");
                if (iSlash> 0)
                    strServer = strServer.substring(0,iSlash);
    
                // Replies reach the sharing user; if an SMTP account is set, it becomes the From
                // address under the user's display name.
                javax.mail.internet.InternetAddress adReplyTo = user.getInternetAddress();
                javax.mail.internet.InternetAddress adFrom = adReplyTo;
                if (strSMTPAccount!=null)
                    adFrom = new javax.mail.internet.InternetAddress(strSMTPAccount,adReplyTo.getPersonal());

                // The plain and HTML=1 variants of the page both identify the new share by its
                // FSID.
                SMTPMail.AsyncSendPage(strServer+"/FolderShareEmail.jsp?FSID="+share.getId(),
                                       strServer+"/FolderShareEmail.jsp?HTML=1&FSID="+share.getId(),
                                       strSubject,
                                       adFrom,
                                       entry.getInternetAddress(),
                                       adReplyTo,
                                       strSMTPHost);
            }
        }


        // The cookie is only set when the whole loop completed without an exception.
        Cookie cookie = new Cookie("SSID",shares.getId());
        resp.addCookie(cookie);

   }
}
