/*
 * Lets a guest open a shared folder (FS parameter) or a shared book (BS parameter), and checks FS
 * first. It runs inside one transaction. Before any share is looked up, it checks that the Dest
 * page stays within the public part of the web application. The share must exist, must not be
 * deleted or expired, must point to an existing item, and must come from a live address book entry
 * owned by the item's owner. It then stores the item id in the session, writes the share back,
 * commits and forwards to Dest. Any failure rolls back, logs, and redirects to the login page.
 */
package com.telvefen.jsp.servlet;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.BookShare;
import com.telvefen.jsp.beans.schema.Folder;
import com.telvefen.jsp.beans.schema.FolderShare;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.util.Globals;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Timestamp;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet handles all guest shared access requests.  As such it
 * needs to handle FolderShare entries (FS parameter) and BookShare
 * entries (BS parameter).  If the share is valid and not expired, the
 * shared folder or book id is stored in the session and the request is
 * forwarded to the page named by the Dest parameter.  Any failure
 * redirects to the login page.
 */
public class GuestAccessServlet extends EditServletBase
{
	/**
	 * This is the main servlet entry point.  It processes requests issued from
	 * the web browser.
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
	{
		// Creates the session before any work, so the attribute set below has a session to live
		// in.
		req.getSession();
		try
		{
			String strDest = null;
			Connection con = m_DBCF.getNewConnection();
			try
			{
				// With auto-commit off, the share update is kept only if every check passes and
				// commit is reached; otherwise it is rolled back.
				con.setAutoCommit(false);
				strDest = req.getParameter("Dest");
				if(strDest == null)
					throw new Exception("Dest not specified");
				if(!isPublicPath(strDest))
					throw new Exception("Invalid Dest: " + strDest);
				// One timestamp is used for the expiry check; a null expiry date means the share
				// never expires.
				Timestamp tsNow = new Timestamp(System.currentTimeMillis());
				String strFolderShareId = req.getParameter("FS");
				String strBookShareId = req.getParameter("BS");
				// When both FS and BS are given, only the folder share is used.
				if(strFolderShareId != null)
				{
					FolderShare fs = FolderShare.getById(con, strFolderShareId);
					if(fs == null)
						throw new Exception("Invalid Folder Share, FSID: " + strFolderShareId);
					if(fs.getDeleted())
						throw new Exception("Deleted Folder Share, FSID: " + strFolderShareId);
					Timestamp tsExpires = fs.getExpireDate();
					if(tsExpires != null && tsExpires.before(tsNow))
						throw new Exception("Expired FolderShare, FSID: " + strFolderShareId);
					Folder folder = fs.getFolder();
					if(folder == null)
						throw new Exception("Share of non-existent folder, FSID: " + strFolderShareId + ", FID: " + fs.getFolderId());
					AddressBookEntry entry = fs.getEntry();
					if(entry == null)
						throw new Exception("Share from invalid address book entry, FSID: " + strFolderShareId + ", ABID: " + fs.getEntryId());
					if(entry.getDeleted())
						throw new Exception("Share from deleted address book entry, FSID: " + strFolderShareId + ", ABID: " + fs.getEntryId());
					User user = folder.getUser();
					if(user == null)
						throw new Exception("Folder owner doesn't exist, FSID: " + strFolderShareId + ", FID: " + folder.getId() + ", UID: " + folder.getUserId());
					// The folder owner must also own the address book entry that the share was
					// sent from.
					if(!user.getId().equals(entry.getUserId()))
						throw new Exception("Folder owner doesn't match address book owner, FSID: " + strFolderShareId + ", Folder Owner: " + user.getId() + ", Address book owner: " + entry.getUserId());
					req.getSession().setAttribute("FID", folder.getId());
					// Writes the share back within the transaction; it is committed only after
					// this branch ends.
					fs.update();
				}
				else if(strBookShareId != null)
				{
					BookShare bs = BookShare.getById(con, strBookShareId);
					if(bs == null)
						throw new Exception("Invalid Book Share, BSID: " + strBookShareId);
					if(bs.getDeleted())
						throw new Exception("Deleted Book Share, BSID: " + strBookShareId);
					Timestamp tsExpires = bs.getExpireDate();
					if(tsExpires != null && tsExpires.before(tsNow))
						throw new Exception("Expired BookShare, BSID: " + strBookShareId);
					Book book = bs.getBook();
					if(book == null)
						throw new Exception("Share of non-existent Book, BSID: " + strBookShareId + ", BID: " + bs.getBookId());
					AddressBookEntry entry = bs.getEntry();
					if(entry == null)
						throw new Exception("Share from invalid address book entry, BSID: " + strBookShareId + ", ABID: " + bs.getEntryId());
					if(entry.getDeleted())
						throw new Exception("Share from deleted address book entry, BSID: " + strBookShareId + ", ABID: " + bs.getEntryId());
					User user = book.getUser();
					if(user == null)
						throw new Exception("Book owner doesn't exist, BSID: " + strBookShareId + ", BID: " + book.getId() + ", UID: " + book.getUserId());
					if(!user.getId().equals(entry.getUserId()))
						throw new Exception("Book owner doesn't match address book owner, BSID: " + strBookShareId + ", Book Owner: " + user.getId() + ", Address book owner: " + entry.getUserId());
					req.getSession().setAttribute("BID", book.getId());
					bs.update();
				}
				else
					throw new Exception("Either FS or BS must be specified");
				con.commit();
			}
			catch(Throwable e)
			{
				con.rollback();
				throw e;
			}
			finally
			{
				con.close();
			}
			// An empty Dest passes isPublicPath, because its one segment is empty, and gets a 204
			// No Content reply instead of a forward.
			if(strDest == null || strDest.length() == 0)
				resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
			else
			{
				// The leading slash makes Dest a path from the application root.
				RequestDispatcher rd = m_ctx.getRequestDispatcher("/" + strDest);
				rd.forward(req, resp);
			}
		}
		catch(Throwable e)
		{
			m_ctx.log("GuestAccessServlet Error", e);
			// Every failure, including an error during the forward, ends in a login redirect; the
			// cause is only logged.
			resp.sendRedirect(Globals.strLoginPage);
		}
	}

	/**
	 * Returns false if the path leaves the web application root or
	 * names the WEB-INF or META-INF folder.
	 */
	static boolean isPublicPath(String strDest)
	{
		int iQuery = strDest.indexOf('?');
		// Drops the query string and treats backslashes as slashes before splitting the path into
		// segments.
		String strPath = (iQuery < 0 ? strDest : strDest.substring(0, iQuery)).replace('\\', '/');
		String[] segments = strPath.split("/");
		for(int index = 0; index < segments.length; ++index)
		{
			String strSegment;
			try
			{
				// Each segment is URL-decoded once; an invalid escape returns false. Example:
				// "a%2F..%2Fb" decodes to "a/../b".
				strSegment = URLDecoder.decode(segments[index], "UTF-8").replace('\\', '/');
			}
			catch(Exception e)
			{
				return false;
			}
			// A slash that only appears after decoding, from %2F or %5C, rejects the whole path.
			if(strSegment.indexOf('/') >= 0)
				return false;
			// Strips path parameters and surrounding spaces before comparing, so "WEB-INF;x=1" and
			// " .. " are both caught.
			int iParam = strSegment.indexOf(';');
			if(iParam >= 0)
				strSegment = strSegment.substring(0, iParam);
			strSegment = strSegment.trim();
			if(strSegment.equals("..") || strSegment.equalsIgnoreCase("WEB-INF") || strSegment.equalsIgnoreCase("META-INF"))
				return false;
		}
		// Empty segments, such as those from a leading or doubled slash, are allowed.
		return true;
	}
}

/*eof*/
