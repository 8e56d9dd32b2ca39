/*
 * Looks up one folder share by id through the connection of the enclosing TransactionTag. While
 * the body runs, the share is a page-scope attribute named by the tag id and is also available
 * through getFolderShare. doEndTag removes the attribute and restores the id from the attribute
 * value, so an id found in the request, session or a cookie is looked up again on the next use.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.FolderShare;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class FolderShareTag extends TagSupport
{
	FolderShare m_folderShare;
	String m_strFolderShareId;
	String m_strFolderShareAttr;	// the folderShare attribute, which the container need not set again when it reuses this handler
	public void release()
	{
		m_strFolderShareId = null;
		m_strFolderShareAttr = null;
		m_folderShare = null;
	}

	public void setFolderShare(String strFolderShareId)
	{
		m_strFolderShareAttr = m_strFolderShareId = strFolderShareId;
	}

	public FolderShare getFolderShare()
	{
		return m_folderShare;
	}


	public int doEndTag() throws JspException
	{
		// Removing the attribute here keeps the share out of view of the page after the closing
		// tag.
		pageContext.removeAttribute(this.getId(), PageContext.PAGE_SCOPE);
		m_strFolderShareId = m_strFolderShareAttr;	// the container may reuse this handler: forget the id looked up for this use
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException
	{
		TransactionTag dbTag = (TransactionTag)TagSupport.findAncestorWithClass(this, TransactionTag.class);

		if(dbTag == null)
			throw new JspException("<schema:folderShare> must be within the body of a <schema:transaction> tag");

		
		try
		{
			
			Connection con = dbTag.getConnection();

			try
			{
					

				// Lookup order is the folderShare attribute, then the FSID request parameter, then
				// the FSID session attribute, then an FSID cookie whose name matches
				// case-insensitively; an empty cookie value counts as absent.
				if(m_strFolderShareId == null)
				{
					m_strFolderShareId = ((HttpServletRequest)pageContext.getRequest()).getParameter("FSID");
				}
				if(m_strFolderShareId == null)
				{
					m_strFolderShareId = (String)pageContext.getAttribute("FSID", PageContext.SESSION_SCOPE);
				}
				if(m_strFolderShareId == null)
				{
					Cookie ckies[] = ((HttpServletRequest)pageContext.getRequest()).getCookies();
					for(int i = 0; ckies != null && i < ckies.length; i++)
					{
						Cookie ckie = ckies[i];
						if(ckie.getName().equalsIgnoreCase("FSID"))
						{
							m_strFolderShareId = URLDecoder.decode(ckie.getValue());
							if(m_strFolderShareId.length() == 0)
								m_strFolderShareId = null;
							break;
						}
					}
				}


				if (m_strFolderShareId == null)
					throw new JspException("FolderShareID not specified and not found in session scope");

				m_folderShare = FolderShare.getById(con, m_strFolderShareId);

				pageContext.setAttribute(this.getId(), m_folderShare, PageContext.PAGE_SCOPE);
			}
			catch (SQLException e)
			{
				// This JspException, and the one thrown for a missing id, are caught by the outer
				// handler, which logs them and rethrows them wrapped again with their toString
				// text.
				throw new JspException(e.toString());
			}
			
			return EVAL_BODY_INCLUDE;

		}
		catch (Exception x)
		{
			pageContext.getServletContext().log("Exception in <schema:folderShare> tag:", x);
			throw new JspException(x.toString());
		}
		
	}
};
