/*
 * Iterates a JSP body once per page of a book, exposing each page as a page attribute named by the
 * tag id. The book is loaded from the book attribute through the enclosing TransactionTag's
 * connection, or else taken from an enclosing BookEnumTag or BookTag. doStartTag loads the book's
 * pages once, and doAfterBody walks through them.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.Book;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class PageEnumTag extends BodyTagSupport
{
	String m_strBook = null;
	Vector m_vPages;
	int m_index;

	public void release()
	{
		m_vPages = null;
		m_strBook = null;
	}

	public void setBook(String strBook)
	{
		m_strBook = strBook;
	}

	public int doAfterBody() throws JspException
	{
		// The buffered output of all passes is written out only after the last page; with two
		// pages the index goes 0, then 1, and reaching 2 ends the loop.
		if(++m_index < m_vPages.size())
		{
			this.pageContext.setAttribute(this.getId(), m_vPages.elementAt(m_index));
			return EVAL_BODY_AGAIN;
		}
		else
		{
			try
			{
				BodyContent bb = this.getBodyContent();
				bb.writeOut(getPreviousOut());
			}
			catch (Throwable x)
			{
				throw new JspException(x.toString());
			}
			this.pageContext.removeAttribute(this.getId());
		}
		return SKIP_BODY;
	}
	
	public int doStartTag() throws JspException
	{
		Book book = null;
		if(m_strBook == null)
		{
			// Any enclosing BookEnumTag is preferred over a BookTag, even when the BookTag is
			// nearer.
			BookEnumTag tag = (BookEnumTag)TagSupport.findAncestorWithClass(this, BookEnumTag.class);
			if(tag != null)
				book = tag.getCurrentBook();
			else
			{
				BookTag bookTag = (BookTag)TagSupport.findAncestorWithClass(this, BookTag.class);
				if(bookTag == null)
					throw new JspException("<schema:forEachPage> : Book attribute not supplied, no enclosing <schema:forEachBook> or <schema:book>");
				book = bookTag.getBook();
			}
		}
		else
		{
			TransactionTag dbTag = (TransactionTag)TagSupport.findAncestorWithClass(this, TransactionTag.class);
			if(dbTag == null)
				throw new JspException("<schema:forEachPage> must be within the body of a <schema:transaction> tag");
			Connection conn = dbTag.getConnection();
			if(conn == null)
			{
				throw new JspException("<schema:forEachPage> cannot get a database connection");
			}

			try
			{
				book = Book.getById( conn, m_strBook);
			}
			catch (Throwable x)
			{
				throw new JspException(x.getMessage());
			}
			
		}

		if(book == null)
			throw new JspException("<schema:forEachPage> Could not find enclosing or named book " + m_strBook);

		try
		{
			m_vPages = book.getPages();	
		}
		catch(Exception x)
		{
			throw new JspException(x.getMessage());
		}
		
		// When there are no pages the body is skipped; otherwise the first page is published
		// before the first pass.
		if(m_vPages == null || m_vPages.size() == 0)
			return SKIP_BODY;
		m_index = 0;
		this.pageContext.setAttribute(this.getId(),m_vPages.elementAt(m_index));
		return EVAL_BODY_AGAIN;
	}
}
