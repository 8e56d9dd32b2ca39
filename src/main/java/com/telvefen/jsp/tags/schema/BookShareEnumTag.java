/*
 * Iterates over the book shares of one share set as a JSP body tag, publishing each share as a
 * page attribute under the tag's id. The set id comes from the set attribute, or else from a
 * request attribute, a request parameter or a URL-decoded cookie, each named SSID and tried in
 * that order. The shares are loaded through the connection of an enclosing TransactionTag.
 * doAfterBody steps the shared index and, after the last share, removes the attribute and flushes
 * the buffered body. doEndTag restores the set id to the attribute value, so an id found in one
 * request is not reused later.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.BookShare;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Defines a custom JSP tag library used to enumerate a bookshareset.
 *
 */
public class BookShareEnumTag extends BodyTagSupport 
{

	/**
	 * Working set id for the current use; doStartTag may fill it from the request, which is why it
	 * is kept apart from m_strSetAttr.
	 */
	private String m_strSet = null;
	// the set attribute, which the container need not set again when it reuses this handler
	private String m_strSetAttr = null;

	private Vector m_vBookShares = null;
	
	private int m_index = 0;

	public BookShareEnumTag()
	{
	}

	public void release()
	{
		super.release();
		m_vBookShares = null;
		m_strSet = null;
		m_strSetAttr = null;
	}

	public void setSet( String set )
	{
		// Both fields take the value so doEndTag can reset the working id from the untouched copy.
		m_strSetAttr = m_strSet = set;
	}

	public int doAfterBody() throws JspException
	{
		if ( ++m_index < m_vBookShares.size() )
		{
			this.pageContext.setAttribute( this.getId(), m_vBookShares.elementAt(m_index) );
			return EVAL_BODY_AGAIN;
		}
		// leaving...
		this.pageContext.removeAttribute(this.getId());
		try {
			this.getBodyContent().writeOut(this.getPreviousOut());
			return SKIP_BODY;
		} catch (Throwable x) {
			this.pageContext.getServletContext().log( "Converting exception to JspException:", x );
			throw new JspException( x.toString() );
		}
	}

	public int doEndTag() throws JspException
	{
		// the container reuses this tag for later requests without calling release()
		m_strSet = m_strSetAttr;
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException 
	{
		// The first non-null source wins: explicit attribute, then request attribute, then request
		// parameter, then cookie.
		if ( m_strSet == null )
		{
			m_strSet = (String)this.pageContext.getRequest().getAttribute("SSID");
		}
		if ( m_strSet == null )
		{
			m_strSet = this.pageContext.getRequest().getParameter("SSID");
		}
		if ( m_strSet == null )
		{
			Cookie[] cookies = ((HttpServletRequest) this.pageContext.getRequest()).getCookies();
			// Cookie names match case-insensitively and only the first match is used; a value that
			// decodes to an empty string counts as absent, so the error below is raised.
			for ( int i = 0; cookies != null && i < cookies.length; ++i )
			{
				Cookie ckie = cookies[i];
				if ( ckie.getName().equalsIgnoreCase( "SSID" ) )
				{
					m_strSet = URLDecoder.decode( ckie.getValue() );
					if ( m_strSet.length() == 0 )
					{
						m_strSet = null;
					}
					break;
				}
			}
		}
		if ( m_strSet == null )
		{
			throw new JspException("set attribute not supplied, SSID not defined in request");
		}
		TransactionTag dbTag = (TransactionTag)
			findAncestorWithClass(this, TransactionTag.class );
		if ( dbTag == null )
		{
			throw new JspException("<schema:forEachBookShare> must be within the body of a <schema:transation> tag" );
		}
		Connection con = dbTag.getConnection();
		if ( con == null )
		{
			throw new JspException( "<schema:forEachBookShare> cannot get a database connection" );
		}

		try {
			// The set id is passed as found, with no check beyond being non-null.
			m_vBookShares = BookShare.getBookSharesByShareSetId( con, m_strSet );
		} catch (Throwable x) {
			this.pageContext.getServletContext().log( "Converting exception to JspException:", x );
			throw new JspException( x.toString() );
		}
		// A null or empty result skips the body, so doAfterBody never runs for an empty set.
		if ( m_vBookShares == null || m_vBookShares.size() == 0 )
		{
			return SKIP_BODY;
		}
		m_index = 0;
		this.pageContext.setAttribute( this.getId(), m_vBookShares.elementAt(m_index) );
		return EVAL_BODY_BUFFERED;
	}

	/**
	 * Returns null before any load, after release, or once doAfterBody has moved the index past
	 * the last share.
	 */
	public BookShare getCurrentBookShare()
	{
		if ( m_vBookShares == null )
		{
			return null;
		}
		else if ( m_index >= 0 && m_index < m_vBookShares.size() )
		{
			return (BookShare) m_vBookShares.elementAt( m_index );
		}
		else
		{
			return null;
		}
	}

}
