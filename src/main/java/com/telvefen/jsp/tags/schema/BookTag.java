/*
 * Loads one Book by id and places it in page scope under the tag's id while the tag body runs. The
 * id comes from the bid attribute, or else from a BID session attribute or a URL-decoded BID
 * cookie, in that order. A missing id or a book that is not found raises a JspException. The
 * lookup uses the connection of an enclosing TransactionTag. doEndTag removes the attribute and
 * restores the id to the attribute value. getBook exposes the loaded book to nested tags.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.Book;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Defines a custom JSP tag library used to read in a Book and place it into the page scope
 *
 */
public class BookTag extends TagSupport 
{
	Book	m_book;
	String	m_strBookId;
	String	m_strBidAttr;	// the bid attribute, which the container need not set again when it reuses this handler

	public BookTag()
	{
	}

	public void release()
	{
		m_strBookId = null;
		m_strBidAttr = null;
		m_book = null;
	}

	public Book getBook()
	{
		return m_book;
	}

	public void setBid( String strBookId )
	{
		// Both fields take the value so doEndTag can undo an id filled in from the session or a
		// cookie.
		m_strBidAttr = m_strBookId = strBookId;
	}

	public int doEndTag() throws JspException
	{
		this.pageContext.removeAttribute( this.getId(), PageContext.PAGE_SCOPE );
		m_strBookId = m_strBidAttr;	// the container may reuse this handler: forget the id looked up for this use
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException 
	{
		TransactionTag dbTag = (TransactionTag)
			findAncestorWithClass(this, TransactionTag.class );
		if ( dbTag == null )
		{
			throw new JspException("<schema:book> must be within the body of a <schema:transaction> tag" );
		}
		try {
			Connection con = dbTag.getConnection();
			try {
				if ( m_strBookId == null )
				{
					m_strBookId = (String) this.pageContext.getAttribute("BID", PageContext.SESSION_SCOPE );
				}
				if ( m_strBookId == null )
				{
					Cookie[] cookies = ((HttpServletRequest) this.pageContext.getRequest()).getCookies();
					for ( int i = 0; cookies != null && i < cookies.length; ++i )
					{
						Cookie ckie = cookies[i];
						// Cookie names match case-insensitively and only the first match is used;
						// an empty decoded value counts as absent.
						if ( ckie.getName().equalsIgnoreCase( "BID" ) )
						{
							m_strBookId = URLDecoder.decode( ckie.getValue() );
							if ( m_strBookId.length() == 0 )
							{
								m_strBookId = null;
							}
							break;
						}
					}
				}
				if ( m_strBookId == null )
				{
					throw new JspException("BookID not specified and not found in session scope");
				}
				m_book = Book.getById( con, m_strBookId );
				// A null lookup result becomes an error, so the body never runs without a book in
				// page scope.
				if ( m_book == null )
				{
					throw new JspException( "No book with ID " + m_strBookId + " was found" );
				}
				this.pageContext.setAttribute( this.getId(), m_book, PageContext.PAGE_SCOPE );
			} catch (SQLException e) {
				throw new JspException(e.toString());
			}
		} catch ( Exception x ) {
			this.pageContext.getServletContext().log( "Exception in <schema:book> tag:", x );
			throw new JspException( x.toString() );
		}
		return EVAL_BODY_INCLUDE;
	}

}
