/*
 * Iterates over a user's books as a JSP body tag, optionally limited to the category given by the
 * filter attribute, and publishes each book as a page attribute under the tag's id. doStartTag
 * gets the user from an enclosing UserTag, or, when a user id is given, loads it through an
 * enclosing TransactionTag's connection. It then fetches the book list and exposes the first book.
 * doAfterBody steps the shared index and republishes the attribute for each pass; when the list
 * runs out it removes the attribute and writes the buffered body to the enclosing writer.
 * getCurrentBook gives nested tags the book at the current index.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.Book;
import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Defines a custom JSP tag library used to enumerate the books of a user.
 *
 */
public class BookEnumTag extends BodyTagSupport 
{

	private String m_strUser = null;
	/**
	 * Category passed unchanged to getBooks; null when no filter attribute is set.
	 */
	private String m_strCategory = null;

	private Vector m_vBooks = null;
	
	/**
	 * Index of the published book; reset to 0 in doStartTag and pre-incremented in doAfterBody, so
	 * once the loop is over it equals the list size and getCurrentBook returns null.
	 */
	private int m_index = 0;

	public BookEnumTag()
	{
	}

	public void release()
	{
		super.release();
		m_vBooks = null;
		m_strUser = null;
		m_strCategory = null;
	}

	public void setUser( String user )
	{
		m_strUser = user;
	}

	public void setFilter( String category )
	{
		m_strCategory = category;
	}

	public int doAfterBody() throws JspException
	{
		if ( ++m_index < m_vBooks.size() )
		{
			this.pageContext.setAttribute( this.getId(), m_vBooks.elementAt(m_index) );
			return EVAL_BODY_AGAIN;
		}
		// leaving...
		this.pageContext.removeAttribute(this.getId());
		try {
			this.getBodyContent().writeOut(this.getPreviousOut());
			return SKIP_BODY;
		} catch (Throwable x) {
			// Logging the full throwable keeps its stack trace in the servlet log, because the
			// JspException carries only its text.
			this.pageContext.getServletContext().log( "Converting exception to JspException:", x );
			throw new JspException( x.toString() );
		}
	}

	public Book getCurrentBook()
	{
		if ( m_vBooks == null )
		{
			return null;
		}
		else if ( m_index >= 0 && m_index < m_vBooks.size() )
		{
			return (Book) m_vBooks.elementAt( m_index );
		}
		else
		{
			return null;
		}
	}

	public int doStartTag() throws JspException 
	{
		User user = null;
		if ( m_strUser == null )
		{
			UserTag tag = (UserTag) findAncestorWithClass( this, UserTag.class );
			if ( tag == null )
			{
				throw new JspException("User attribute not supplied, no enclosing <schema:user>");
			}
			user = tag.getCurrentUser();
		}
		else
		{
			TransactionTag dbTag = (TransactionTag)
				findAncestorWithClass(this, TransactionTag.class );
			if ( dbTag == null )
			{
				throw new JspException("<schema:forEachBook> must be within the body of a <schema:transation> tag" );
			}
			Connection conn = dbTag.getConnection();
			if ( conn == null )
			{
				throw new JspException( "<schema:forEachBook> cannot get a database connection" );
			}
			try {
				user = User.getById( conn, m_strUser );
			} catch ( Exception x ) {
				throw new JspException( x.getMessage() );
			}
		}
		if ( user == null )
		{
			throw new JspException( "<schema:forEachBook> Could not find enclosing or named user " + m_strUser );
		}
		try {
			m_vBooks = user.getBooks( m_strCategory );
		} catch ( Throwable x ) {
			this.pageContext.getServletContext().log( "Converting exception to JspException:", x );
			throw new JspException( x.toString() );
		}
		// A null or empty list skips the body, so doAfterBody is never called with no books.
		if ( m_vBooks == null || m_vBooks.size() == 0 )
		{
			return SKIP_BODY;
		}
		m_index = 0;
		// The first book is published before the first pass of the body; doAfterBody publishes the
		// rest.
		this.pageContext.setAttribute( this.getId(), m_vBooks.elementAt(m_index) );
		return EVAL_BODY_BUFFERED;
	}

}
