/*
 * Iterates over a user's address book entries as a JSP body tag, publishing each entry in turn as
 * a page attribute under the tag's id. doStartTag gets the user from an enclosing UserTag, or,
 * when the user attribute is set, loads it through the connection of an enclosing TransactionTag.
 * It then fetches the entries and publishes the first one. doAfterBody advances the shared index
 * after each pass of the body; past the last entry it removes the attribute and flushes the
 * buffered body output. getCurrentAddress lets nested tags read the entry at the current index.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.AddressBookEntry;
import com.telvefen.jsp.beans.schema.User;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Defines a custom JSP tag library used to enumerate the address book entries of a user.
 *
 */
public class AddressEnumTag extends BodyTagSupport 
{

	private String m_strUser = null;

	/**
	 * Entries loaded by doStartTag; null before the first start and after release, so
	 * getCurrentAddress returns null then.
	 */
	private Vector m_vEntries = null;
	
	/**
	 * Position of the published entry; doStartTag resets it to 0 and doAfterBody pre-increments
	 * it, so with 3 entries the body runs for 0, 1 and 2, and the third call to doAfterBody sees 3
	 * and stops.
	 */
	private int m_index = 0;

	public AddressEnumTag()
	{
	}

	/**
	 * Drops the loaded entries and user id so a pooled handler carries no data into its next use.
	 */
	public void release()
	{
		super.release();
		m_vEntries = null;
		m_strUser = null;
	}

	public void setUser( String user )
	{
		m_strUser = user;
	}

	public int doAfterBody() throws JspException
	{
		if ( ++m_index < m_vEntries.size() )
		{
			this.pageContext.setAttribute( this.getId(), m_vEntries.elementAt(m_index) );
			return EVAL_BODY_AGAIN;
		}
		// Removing the attribute keeps the last entry from staying visible to the rest of the page
		// once the loop ends.
		this.pageContext.removeAttribute(this.getId());
		try {
			// The body is buffered, so output from every pass builds up in the body content and is
			// written to the enclosing writer only here, once.
			this.getBodyContent().writeOut(this.getPreviousOut());
			return SKIP_BODY;
		} catch (Throwable x) {
			throw new JspException( x.toString() );
		}
	}

	public int doStartTag() throws JspException 
	{
		User user = null;
		// Without a user attribute the enclosing user tag supplies the user, and no database
		// lookup is made.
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
				throw new JspException("<schema:forEachAddress> must be within the body of a <schema:transation> tag" );
			}
			Connection conn = dbTag.getConnection();
			if ( conn == null )
			{
				throw new JspException( "<schema:forEachAddress> cannot get a database connection" );
			}
			try {
				user = User.getById( conn, m_strUser );
			} catch ( Exception x ) {
				throw new JspException( x.getMessage() );
			}
		}
		if ( user == null )
		{
			throw new JspException( "<schema:forEachAddress> Could not find enclosing or named user " + m_strUser );
		}
		try {
			m_vEntries = user.getAddressBookEntries();
		} catch ( Throwable x ) {
			throw new JspException( x.getMessage() );
		}
		// A null or empty list skips the body, so doAfterBody never runs and no attribute is set.
		if ( m_vEntries == null || m_vEntries.size() == 0 )
		{
			return SKIP_BODY;
		}
		m_index = 0;
		this.pageContext.setAttribute( this.getId(), m_vEntries.elementAt(m_index) );
		return EVAL_BODY_BUFFERED;
	}
	
	public AddressBookEntry getCurrentAddress()
	{
		if ( m_vEntries == null )
		{
			return null;
		}
		else if ( m_index >= 0 && m_index < m_vEntries.size() )
		{
			return (AddressBookEntry) m_vEntries.elementAt( m_index );
		}
		else
		{
			return null;
		}
	}

}
