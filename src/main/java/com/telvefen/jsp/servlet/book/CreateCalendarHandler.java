/*
 * Creates a calendar from a form submission and sends the user back to the page they came from
 * with the new CalendarID. It reads and checks the request parameters and works out the end month
 * and year. It then builds a PxCalendar XML document from the holidays, events, captions and the
 * user's images, and passes it to PxDirect.CreateCalendarFromXML. A user who is not logged in is
 * redirected to the login page before any parameter is read. A missing parameter, a badly formed
 * event or an image outside the user's folders throws before the calendar is created.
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

import org.apache.regexp.RE;

public class CreateCalendarHandler extends BookEditHandler
{
    /**
     * Failures reach the caller as exceptions. The only responses this method writes are the login
     * redirect and the final redirect.
     */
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

        // Get the Image Ids
        String strImageIds = req.getParameter("ImageIDs");
        if (null == strImageIds)
        {
            throw new Exception("ImageIDs not specified");
        }
        // The order of the ids sets the order of the Image elements and which caption goes with
        // each image.
        String[] astrImageIds = Globals.splitString(strImageIds, ",");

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

        // Get the Title
        String strTitle = req.getParameter("Title");
        if (null == strTitle)
        {
            throw new Exception("Title not specified");
        }

        // Number of Months
        String strNumMonths = req.getParameter("NumMonths");
        if (null == strNumMonths)
        {
            throw new Exception("NumMonths not specified");
        }
        // A value that is not a number throws NumberFormatException and stops the whole request.
        int iNumMonths = Integer.parseInt(strNumMonths);

        // Start Year
        String strYear = req.getParameter("StartYear");
        if (null == strYear)
        {
            throw new Exception("StartYear not specified");
        }
        int iStartYear = Integer.parseInt(strYear);
        int iEndYear = iStartYear;

        // Start Month
        String strMonth = req.getParameter("StartMonth");
        if (null == strMonth)
        {
            throw new Exception("StartMonth not specified");
        }
        int iStartMonth = Integer.parseInt(strMonth);

        // Compute the End Month
        int iEndMonth = iStartMonth + (iNumMonths - 1);
        if (iEndMonth > 12)
        {
            iEndMonth -= 12;
            iEndYear += 1;
        }

        // Holiday Sets
        String[] astrHolidays = null;
        String strHolidays = req.getParameter("Holidays");
        if (null != strHolidays)
        {
            astrHolidays = Globals.splitString(strHolidays, ",");
        }

        // Events
        String[] astrEvents = new String[12];
        // A value must be digits, a slash, digits, a comma, then any note, such as "2/14,Party".
        // Any non-empty value that does not match rejects the request.
        RE re = new RE("^\\d+/\\d+,.*$");
        for (int i = 1; i <= 12; i++)
        {
            String strEvent = req.getParameter("E" + i);
            if ((null != strEvent) && (0 != strEvent.length()))
            {
                if (!re.match(strEvent))
                {
                    throw new Exception("Event " + strEvent + " is invalid");
                }
                astrEvents[i-1] = strEvent;
            }
        }

        // Captions
        String[] astrCaptions = new String[18];
        for (int i=1; i<=18; i++)
        {
            astrCaptions[i-1] = req.getParameter("C" + i);
        }


        // Get the PxDirect
        JPxDirect pxd = PxDirect.Create(ctx, con, null);

        // Construct the XML
        StringBuffer sb = new StringBuffer(astrImageIds.length * 100);
        int i;

        sb.append("<PxCalendar>\n");
        sb.append("  <ProductID>").append(Globals.XMLEscape(strProductID)).append("</ProductID>\n");
        sb.append("  <PkgID>").append(Globals.XMLEscape(strPackageID)).append("</PkgID>\n");
        sb.append("  <Title>").append(Globals.XMLEscape(strTitle)).append("</Title>\n");
        // StartMonth and StartYear are written as the raw request strings without escaping;
        // parseInt above has already rejected any value that is not an integer.
        sb.append("  <StartMonth>").append(strMonth).append("</StartMonth>\n");
        sb.append("  <StartYear>").append(strYear).append("</StartYear>\n");
        sb.append("  <EndMonth>").append(iEndMonth).append("</EndMonth>\n");
        sb.append("  <EndYear>").append(iEndYear).append("</EndYear>\n");
        if (astrHolidays != null)
        {
            sb.append("  <Holidays>\n");
            for (i = 0; i < astrHolidays.length; i++)
            {
                sb.append("    <HolidaySet>").append(Globals.XMLEscape(astrHolidays[i])).append("</HolidaySet>\n");
            }
            sb.append("  </Holidays>\n");
        }
        sb.append("  <Events>\n");
        for (i = 0; i < astrEvents.length; i++)
        {
            if (null == astrEvents[i])
            {
                continue;
            }
            // The pattern check guarantees a comma and a slash, so the value splits into a date
            // part and a note, and the date splits into month and day.
            String[] astrFields = Globals.splitString(astrEvents[i], ",", 2);
            String[] astrDate = Globals.splitString(astrFields[0], "/", 2);
            int iMonth = Integer.parseInt(astrDate[0]);
            int iDate  = Integer.parseInt(astrDate[1]);
            // The year is worked out from the month: a month earlier than the start month falls in
            // the next year. With start month 11 in year Y, event 2/14 gets Y+1 and event 11/30
            // keeps Y.
            int iYear  = iStartYear;
            if (iMonth < iStartMonth)
            {
                iYear += 1;
            }
            sb.append("    <Event>\n");
            sb.append("      <Month>").append(iMonth).append("</Month>\n");
            sb.append("      <Date>").append(iDate).append("</Date>\n");
            sb.append("      <Year>").append(iYear).append("</Year>\n");
            sb.append("      <Note>").append(Globals.XMLEscape(astrFields[1])).append("</Note>\n");
            sb.append("    </Event>\n");
        }
        sb.append("  </Events>\n");
        sb.append("  <Images>\n");
        String strBaseURL = ctx.getInitParameter(Globals.strBaseUrlPropName);
        for (i = 0; i < astrImageIds.length; i++)
        {
            sb.append("    <Image>\n");
            // Images after the eighteenth get no caption, and null captions are left out.
            if (i < astrCaptions.length && null != astrCaptions[i])
            {
                sb.append("      <Caption>").append(Globals.XMLEscape(astrCaptions[i])).append("</Caption>\n");
            }
            Image image = Image.getById(con, astrImageIds[i]);
            // Ownership is checked for each image in turn. A failure throws while the XML is still
            // being built, before CreateCalendarFromXML runs, so no calendar is created.
            if (null == image || !user.ownsFolder(image.getFolderId()))
            {
                throw new Exception("Invalid access - image is not owned by the authenticated user");
            }
            sb.append("      <ImageVault>\n");
            sb.append("        <HiResLocator>").append(Globals.XMLEscape("imglst://" +
                PxEscStrUtils.escape("efs://" + pxd.EncryptUrl(strBaseURL + "/" + image.getPath()))
                )).append("</HiResLocator>\n");
            sb.append("      </ImageVault>\n");
            sb.append("    </Image>\n");
        }
        sb.append("  </Images>\n");
        sb.append("</PxCalendar>");


        // Create the Calendar
        String strXML = new String(sb);
        String strPxUserId = user.getPxUserId();
        // The stored PxUserId is a string, but the API takes an int; a non-numeric id throws here,
        // before the calendar is created.
        int iUserId = Integer.parseInt(strPxUserId);
        String strCalendarID = pxd.CreateCalendarFromXML(iUserId, strXML, null);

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
        // The target is passed through getLocalUrl; if the result is null, no redirect is sent and
        // the method ends without a response.
        strDest = EditServletBase.getLocalUrl(req, strDest);
        if (null != strDest)
        {
            // The CalendarID is joined with "?" when the URL has no query string yet, and with "&"
            // when it already has one.
            if (-1 == strDest.indexOf("?"))
            {
                strDest += "?";
            }
            else
            {
                strDest += "&";
            }
            strDest += "CalendarID=" + strCalendarID;
            res.sendRedirect(strDest);
        }
    }
}
