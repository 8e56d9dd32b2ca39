/*
 * Iterates a JSP body once per folder share of a share set, exposing each share as a page
 * attribute named by the tag id. doStartTag resolves the set id, loads the shares through the
 * enclosing TransactionTag's connection and publishes the first share. doAfterBody publishes the
 * next share until none remain. doEndTag restores the set attribute value so that an id looked up
 * during one use is not reused.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.FolderShare;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class FolderShareEnumTag extends BodyTagSupport
{
	private String m_strSet = null;
	// the set attribute, which the container need not set again when it reuses this handler
	private String m_strSetAttr = null;
	private Vector m_vFolderShares = null;
	private int m_index = 0;
	
	public void release()
	{
		super.release();
		m_vFolderShares = null;
		m_strSet = null;
		m_strSetAttr = null;
	}

	/**
	 * Returns null before a list is loaded or when m_index is out of range.
	 */
	public FolderShare getCurrentFolderShare()
	{
		if(m_vFolderShares == null) return null;
		if((m_index >= 0) && (m_index < m_vFolderShares.size()))
			return (FolderShare)m_vFolderShares.elementAt(m_index);
		return null;
	}

	public void setSet(String set)
	{
		m_strSetAttr = m_strSet = set;
	}
	
	public int doAfterBody() throws JspException
	{
		// With three shares the body runs at index 0, 1 and 2; the next call makes the index 3,
		// which ends the loop and writes out the output of all three passes at once.
		if(++m_index < m_vFolderShares.size())
		{
			this.pageContext.setAttribute(this.getId(), m_vFolderShares.elementAt(m_index));
			return EVAL_BODY_AGAIN;
		}
		else
		{
			this.pageContext.removeAttribute(this.getId());
			try
			{
				BodyContent bb = this.getBodyContent();
				bb.writeOut(getPreviousOut());
			}
			catch (Throwable x)
			{
				this.pageContext.getServletContext().log("Converting exception to JspException:", x);
				throw new JspException(x.toString());
			}	
		}
		return SKIP_BODY;
	}
	
	public int doEndTag() throws JspException
	{
		// the container reuses this tag for later requests without calling release()
		m_strSet = m_strSetAttr;
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException
	{
		// Lookup order is the set attribute, then the SSID request attribute, then the SSID
		// request parameter, then the first SSID cookie by case-insensitive name, where an empty
		// value counts as absent.
		if(m_strSet == null)
		{
			m_strSet = (String)pageContext.getRequest().getAttribute("SSID");
		}

		if (m_strSet == null)
		{
			m_strSet = pageContext.getRequest().getParameter("SSID");
		}
		
		if(m_strSet == null)
		{
			Cookie ckies[] = ((HttpServletRequest)pageContext.getRequest()).getCookies();
			for(int i = 0; ckies != null && i < ckies.length; i++)
			{
				Cookie ckie = ckies[i];
				if(ckie.getName().equalsIgnoreCase("SSID"))
				{
					m_strSet = URLDecoder.decode(ckie.getValue());
					if(m_strSet.length() == 0)
						m_strSet = null;
					break;
				}
			}
		}
			

		if (m_strSet == null)
		{
			throw new JspException("set attribute not supplied, SSID not defined in request");
		}
		
		TransactionTag dbTag = (TransactionTag) TagSupport.findAncestorWithClass(this, TransactionTag.class);
		if (dbTag == null)
		{
			throw new JspException("<schema:forEachFolderShare> must be within the body of a <schema:transation> tag");
		}
		
		
		Connection con = dbTag.getConnection();
		if (con == null)
		{
			throw new JspException("<schema:forEachFolderShare> cannot get a database connection");
		}
		try
		{
			m_vFolderShares = FolderShare.getFolderSharesByShareSetId(con, m_strSet);

		}
		catch (Throwable x)
		{
			this.pageContext.getServletContext().log("Converting exception to JspException:", x);
			throw new JspException(x.toString());
		}
		
		if(m_vFolderShares == null || m_vFolderShares.size() == 0)
			return SKIP_BODY;
		m_index = 0;
		this.pageContext.setAttribute(this.getId(),m_vFolderShares.elementAt(m_index));
		// EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED, so the body is buffered into
		// the BodyContent that doAfterBody writes out.
		return EVAL_BODY_AGAIN;
	}
}
