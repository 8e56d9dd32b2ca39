package com.telvefen.jsp.servlet;

import com.telvefen.jsp.beans.schema.DBEntity;
import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 *		This is a base class for servlets.  The primary function of this
 *	class is to do all of the initialization of things like the connection
 *	factory and the context.
 */
public abstract class EditServletBase extends HttpServlet
{
	/**
	 * Caches the servlet context and the database connection factory.
	 */
	public void init() throws ServletException
	{
		m_ctx = getServletContext();
		try
		{
			m_DBCF = DBEntity.getDBFactoryFromContext(m_ctx);
			// The first servlet to initialise sets the shared identity connection factory. Later
			// servlets keep it.
			if(DBEntity.getIdentityConnectionFactory() == null)
				DBEntity.setIdentityConnectionFactory(m_DBCF);
		}
		catch(Exception ex)
		{
			throw new ServletException("Unable to initialize Servlet", ex);
		}
	}

	/**
	 * Throws when the parameter is absent, and NumberFormatException when it is not an integer.
	 */
	static public int getIntParameter(HttpServletRequest req, String strParam) throws Exception, NumberFormatException
	{
		String strValue = req.getParameter(strParam);
		if(strValue == null)
			throw new Exception(strParam + " not specified");
		return Integer.parseInt(strValue);
	}

	/**
	 * The default applies only when the parameter is absent. An empty value still throws
	 * NumberFormatException.
	 */
	static public int getIntParameterDefault(HttpServletRequest req, String strParam, int iDefault) throws Exception, NumberFormatException
	{
		String strValue = req.getParameter(strParam);
		if(strValue == null)
			return iDefault;
		return Integer.parseInt(strValue);
	}

	/**
	 * Returns the user of the session, or else the user whose id (UID) the request carries
	 * together with that user's password (Password); null if there is neither.
	 */
	static public User getUser(Connection con, HttpServletRequest req, HttpSession session) throws SQLException
	{
		SessionContext sc = (SessionContext)session.getAttribute(Globals.strUserContextPropName);
		String strUserId = null;
		if(sc != null)
			strUserId = sc.UID;
		// The request credentials are tried only when the session carries no user id.
		if(strUserId == null && User.checkPassword(con, req.getParameter("UID"), req.getParameter("Password")))
			strUserId = req.getParameter("UID");
		if(strUserId == null)
			return null;
		// Can still be null if the id has no SiteUser row.
		return User.getById(con, strUserId);
	}

	/**
	 * Returns strUrl if it leads back into this site (a relative URL, or one naming the
	 * host that the request was sent to), else null.
	 */
	static public String getLocalUrl(HttpServletRequest req, String strUrl)
	{
		if(strUrl == null)
			return null;
		try
		{
			URI uri = new URI(strUrl);
			// A URL with neither host part nor scheme (for example "/book/view.jsp") is kept. A
			// scheme without a host part, such as "mailto:", is rejected. A host part must equal
			// the Host header ignoring case, port included.
			if(uri.getRawAuthority() == null ? uri.getScheme() == null : uri.getRawAuthority().equalsIgnoreCase(req.getHeader("Host")))
				return strUrl;
		}
		catch(URISyntaxException e)
		{
		}
		return null;
	}

	/**
	 * Tries the value as a file name, then as an extension ("png" becomes "*.png"). BMP is added
	 * by hand, and anything else falls back to text/plain. A null argument throws.
	 */
	static public String getContentType(ServletContext ctx, String strFormatOrFileName)
	{
		strFormatOrFileName = strFormatOrFileName.toLowerCase();
		String strRet = ctx.getMimeType(strFormatOrFileName);
		if(strRet == null)
		{
			strRet = ctx.getMimeType("*." + strFormatOrFileName);
			if(strRet == null)
			{
				if(strFormatOrFileName.equalsIgnoreCase("BMP"))
					strRet = "image/bmp";
				else
					strRet = "text/plain";
			}
		}
		return strRet;
	}

	protected DBEntity.DBConnectionFactory m_DBCF;
	protected ServletContext m_ctx;
}

/*eof*/
