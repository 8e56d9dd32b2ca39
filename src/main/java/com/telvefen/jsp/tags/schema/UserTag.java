/*
 * Works out which user a page is for and exposes that User to the tag body, using the connection
 * of the enclosing TransactionTag. doStartTag tries, in order, an id given through setUser, a
 * "UID" request parameter, a "UID" cookie and the session's SessionContext. With no id, or an id
 * that loads no user, it redirects to the login page and skips the body. Otherwise it puts the
 * User in page scope under the tag id and stores a fresh SessionContext in the session.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.User;
import com.telvefen.jsp.session.SessionContext;
import com.telvefen.jsp.util.Globals;

import java.net.URLDecoder;
import java.sql.Connection;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class UserTag extends TagSupport {
	/**
	 * Set only after a successful lookup, so getCurrentUser returns null before that and again
	 * after doEndTag.
	 */
	User m_user;
	String m_strUserId;

	public UserTag() {
		super();
	}
	
	public User getCurrentUser() {
		return m_user;
	}
	public void release() {
		m_strUserId = null;
		m_user = null;
	}
	public void setUser(String strUser) {
		m_strUserId = strUser;
	}
	public int doEndTag() throws JspException {
		pageContext.removeAttribute(getId(), PageContext.PAGE_SCOPE);
		// the container reuses this tag for later requests without calling release()
		release();
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException {
		TransactionTag dbTag = (TransactionTag)findAncestorWithClass(this, TransactionTag.class); 
		if (dbTag == null)
			throw new JspException("<schema:user> must be within the body of a <schema:transaction> tag");
		
		try {
			Connection conn = dbTag.getConnection();
			// Recorded before the fallbacks fill m_strUserId, so an id given through setUser skips
			// the password check while parameter and cookie ids do not.
			boolean bFromRequest = m_strUserId == null;
			
			if (m_strUserId == null) {
				m_strUserId = pageContext.getRequest().getParameter("UID");
			}
			
			if (m_strUserId == null) {
				Cookie[] cookies = ((HttpServletRequest)pageContext.getRequest()).getCookies();
				for (int i=0; cookies != null && i<cookies.length; i++) {
					Cookie ckie = cookies[i];
					// The name is compared without regard to case, and only the first matching
					// cookie is used.
					if (!ckie.getName().equalsIgnoreCase("UID")) 
						continue;
					m_strUserId = URLDecoder.decode(ckie.getValue());
					if (m_strUserId.length() == 0)
						m_strUserId = null;
					// The cookie is sent back empty with a max age of 0 so the browser drops it,
					// which means it is honoured only once.
					ckie.setValue("");
					ckie.setMaxAge(0);
					((HttpServletResponse)pageContext.getResponse()).addCookie(ckie);
					break;
				}
			}
			// a user id from the request counts only with that user's password
			if (bFromRequest && m_strUserId != null && !User.checkPassword(conn, m_strUserId, pageContext.getRequest().getParameter("Password")))
				m_strUserId = null;
			// The session id is taken without a password; below, it is stored only after a user
			// has been loaded.
			if (m_strUserId == null) {
				SessionContext sc = (SessionContext)pageContext.getAttribute(Globals.strUserContextPropName, PageContext.SESSION_SCOPE);
				if (sc != null) {
					m_strUserId = sc.UID;
				}
			}
			if (m_strUserId == null) {
				((HttpServletResponse)pageContext.getResponse()).sendRedirect(Globals.strLoginPage);
				return SKIP_BODY;
			}
			else {
				m_user = User.getById(conn, m_strUserId);
				if (m_user == null) {
					((HttpServletResponse)pageContext.getResponse()).sendRedirect(Globals.strLoginPage);
					return SKIP_BODY;
				}

				pageContext.setAttribute(getId(), m_user, PageContext.PAGE_SCOPE);
				SessionContext sc = new SessionContext(m_user);
				pageContext.setAttribute(Globals.strUserContextPropName, sc, PageContext.SESSION_SCOPE);
			}
			return EVAL_BODY_INCLUDE;
		}
		catch(Exception x) {
			// Any failure, including an IOException from sendRedirect, is printed and rethrown as
			// a JspException carrying its toString text.
			if (x != null && x.toString() != null) {
				x.printStackTrace();
				throw new JspException(x.toString());
			}
			throw new JspException("NULL EXCEPTION or MSG THROWN!!!");
		}
	}
}
