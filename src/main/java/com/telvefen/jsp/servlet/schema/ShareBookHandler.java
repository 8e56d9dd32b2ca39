/*
 * Shares one of the user's books with address book entries and emails each recipient. After
 * validating parameters and book ownership, it creates one ShareSet carrying the optional
 * greeting. For each comma-separated entry ID it checks that the entry exists and belongs to the
 * user, then records a BookShare linking set, entry, book and expiry. If an SMTP host is
 * configured, it also hands an email built from BookShareEmail.jsp to SMTPMail.AsyncSendPage. The
 * set's ID goes back in an "SSID" cookie.
 */
package com.telvefen.jsp.servlet.schema;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.BookShare;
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

public class ShareBookHandler extends SchemaActionHandler
{
    /**
     * Overrides serviceEx instead of service because the response is needed to add the cookie.
     */
    public void serviceEx(ServletContext ctx,
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          java.sql.Connection con,
                          User user) throws Throwable
    {
        String strBookId = req.getParameter("BookID");
        if (strBookId == null)
            throw new Exception("BookID not specified");
        if (strBookId.length()==0)
            throw new Exception("BookID cannot be blank");

        String strGreeting = req.getParameter("Greeting");

        String strEntries = req.getParameter("EntryIDs");
        if (strEntries == null)
            throw new Exception("EntryIDs not specified");
        if (strEntries.length()==0)
            throw new Exception("EntryIDs cannot be blank");
        
        String strExpires = req.getParameter("Expires");

        Timestamp tsExpires = null;
        if (strExpires != null)
        {
            try {
                // Expires is taken as seconds and multiplied by 1000 because Timestamp expects
                // milliseconds, so "60" becomes 60000 ms; a missing value leaves tsExpires null.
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

        // Runs after every parameter check and before anything is written, so a rejected request
        // creates no share set.
        if (!user.ownsBook(strBookId))
            throw new Exception("Book "+strBookId+" is not owned by the authenticated user");

        // Create the share set
        ShareSet shares = ShareSet.newShareSet(con,
                                               user.getId(),
                                               strGreeting);

        // Add a share for the book for each entry
        String[] astrEntryIds = Globals.splitString(strEntries,",");
        for (int iEntry=0; iEntry< astrEntryIds.length; iEntry++)
        {
            // A bad entry throws mid-loop; this method does not remove shares or emails already
            // handed off for earlier entries.
            String strEntryId = astrEntryIds[iEntry];
            AddressBookEntry entry = AddressBookEntry.getAddressBookEntryById(con, strEntryId);
            if (entry==null)
               throw new Exception("Entry "+strEntryId+" does not exist");
            if (!user.getId().equals(entry.getUserId()))
               throw new Exception("Entry "+strEntryId+" does not belong to the authenticated user");
               
            BookShare share = BookShare.newBookShare(con,
                                                     shares.getId(),
                                                     strEntryId,
                                                     strBookId,
                                                     tsExpires);

            String strSMTPHost = ctx.getInitParameter(Globals.strSMTPHostPropName);
            String strSMTPAccount = ctx.getInitParameter(Globals.strSMTPAccountPropName);
            // With no SMTP host configured, the share is still recorded, just without an email.
            if (strSMTPHost!=null)
            {
                String strServer = new String(HttpUtils.getRequestURL(req));
                // Cutting at the last slash turns a request URL ending "/app/action" into one
                // ending "/app", so the email pages are addressed beside this action.
                int iSlash = strServer.lastIndexOf("/");
                if (iSlash> 0)
                    strServer = strServer.substring(0,iSlash);
    
                javax.mail.internet.InternetAddress adReplyTo = user.getInternetAddress();
                javax.mail.internet.InternetAddress adFrom = adReplyTo;
                // The user's address stays the reply-to; a configured SMTP account replaces only
                // the sender address, keeping the user's display name.
                if (strSMTPAccount!=null)
                    adFrom = new javax.mail.internet.InternetAddress(strSMTPAccount,adReplyTo.getPersonal());

                SMTPMail.AsyncSendPage(strServer+"/BookShareEmail.jsp?BSID="+share.getId(),
                                       strServer+"/BookShareEmail.jsp?HTML=1&BSID="+share.getId(),
                                       strSubject,
                                       adFrom,
                                       entry.getInternetAddress(),
                                       adReplyTo,
                                       strSMTPHost);
            }
        }

        // Reached only when every entry succeeded, so a failed request sets no cookie.
        Cookie cookie = new Cookie("SSID",shares.getId());
        resp.addCookie(cookie);
   }
}
