/*
 * Loads one BookShare by id and places it in page scope under the tag's id while the tag body
 * runs. The id comes from the bookShare attribute, or else from a BSID request parameter, a BSID
 * session attribute or a URL-decoded BSID cookie, tried in that order. doStartTag reads through
 * the connection of an enclosing TransactionTag and includes the body unbuffered. doEndTag removes
 * the page attribute and resets the working id to the attribute value. getBookShare lets nested
 * tags read the loaded share.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.BookShare;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Defines a custom JSP tag library used to read in a BookShare instance and place it into the page scope
 *
 */
public class BookShareTag extends TagSupport 
{
	BookShare	m_bookShare;
	String		m_strBookShareId;
	String		m_strBookShareAttr;	// the bookShare attribute, which the container need not set again when it reuses this handler

	public BookShareTag()
	{
	}

	public void release()
	{
		m_strBookShareId = null;
		m_strBookShareAttr = null;
		m_bookShare = null;
	}

	public void setBookShare( String strBookShareId )
	{
		// Keeps both fields so doEndTag can restore the attribute value after a lookup has
		// overwritten the working id.
		m_strBookShareAttr = m_strBookShareId = strBookShareId;
	}

	/**
	 * Returns the share loaded by the latest doStartTag until release clears it.
	 */
	public BookShare getBookShare()
	{
		return m_bookShare;
	}

	public int doEndTag() throws JspException
	{
		this.pageContext.removeAttribute( this.getId(), PageContext.PAGE_SCOPE );
		m_strBookShareId = m_strBookShareAttr;	// the container may reuse this handler: forget the id looked up for this use
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException 
	{
		TransactionTag dbTag = (TransactionTag)
			findAncestorWithClass(this, TransactionTag.class );
		if ( dbTag == null )
		{
			throw new JspException("<schema:bookShare> must be within the body of a <schema:transaction> tag" );
		}
		try {
			Connection con = dbTag.getConnection();
			try {
				if ( m_strBookShareId == null )
				{
					m_strBookShareId = ((HttpServletRequest)this.pageContext.getRequest()).getParameter("BSID");
				}
				if ( m_strBookShareId == null )
				{
					m_strBookShareId = (String) this.pageContext.getAttribute("BSID", PageContext.SESSION_SCOPE );
				}
				if ( m_strBookShareId == null )
				{
					Cookie[] cookies = ((HttpServletRequest) this.pageContext.getRequest()).getCookies();
					for ( int i = 0; cookies != null && i < cookies.length; ++i )
					{
						Cookie ckie = cookies[i];
						// Cookie names match case-insensitively; the first match ends the search,
						// and an empty decoded value leaves the id null.
						if ( ckie.getName().equalsIgnoreCase( "BSID" ) )
						{
							m_strBookShareId = URLDecoder.decode( ckie.getValue() );
							if ( m_strBookShareId.length() == 0 )
							{
								m_strBookShareId = null;
							}
							break;
						}
					}
				}
				if ( m_strBookShareId == null )
				{
					throw new JspException("BookShareID not specified and not found in session scope");
				}
				m_bookShare = BookShare.getById( con, m_strBookShareId );
				this.pageContext.setAttribute( this.getId(), m_bookShare, PageContext.PAGE_SCOPE );
			} catch (SQLException e) {
				// The SQLException becomes a JspException here, which the outer handler then
				// catches and wraps again, so its text ends up nested in a second message.
				throw new JspException(e.toString());
			}
		} catch ( Exception x ) {
			this.pageContext.getServletContext().log( "Exception in <schema:bookShare> tag:", x );
			throw new JspException( x.toString() );
		}
		// The body is written straight to the page without buffering, and it can see the attribute
		// set above.
		return EVAL_BODY_INCLUDE;
	}

}
