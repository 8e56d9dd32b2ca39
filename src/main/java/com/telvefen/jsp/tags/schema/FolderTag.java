/*
 * Looks up one folder by id through the connection of the enclosing TransactionTag. While the body
 * runs, the folder is a page-scope attribute named by the tag id and nested tags can reach it
 * through getFolder. doEndTag removes the attribute and resets the id to the fid attribute value
 * for the next use of a reused handler.
 */
package com.telvefen.jsp.tags.schema;

import com.telvefen.jsp.beans.schema.Folder;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class FolderTag extends TagSupport
{
	Folder m_folder;
	String m_strFolderId;
	String m_strFidAttr;	// the fid attribute, which the container need not set again when it reuses this handler
	
	public Folder getFolder()
	{
		return m_folder;
	}

	public void release()
	{
		m_strFolderId = null;
		m_strFidAttr = null;
		m_folder = null;
	}

	public void setFid(String strFolderId)
	{
		m_strFidAttr = m_strFolderId = strFolderId;
	}


	public int doEndTag() throws JspException
	{
		pageContext.removeAttribute(this.getId(), PageContext.PAGE_SCOPE);
		m_strFolderId = m_strFidAttr;	// the container may reuse this handler: forget the id looked up for this use
		return EVAL_PAGE;
	}

	public int doStartTag() throws JspException
	{
		TransactionTag dbTag = (TransactionTag)TagSupport.findAncestorWithClass(this, TransactionTag.class);

		if(dbTag == null)
			throw new JspException("<schema:folder> must be within the body of a <schema:transaction> tag");

		
		try
		{
			
			Connection con = dbTag.getConnection();

			try
			{
				

				// There is no request parameter lookup here: the order is the fid attribute, then
				// the FID session attribute, then the first FID cookie by case-insensitive name,
				// with an empty value treated as absent.
				if(m_strFolderId == null)
				{
					m_strFolderId = (String)pageContext.getAttribute("FID", PageContext.SESSION_SCOPE);
				}
				if(m_strFolderId == null)
				{
					Cookie ckies[] = ((HttpServletRequest)pageContext.getRequest()).getCookies();
					for(int i = 0; ckies != null && i < ckies.length; i++)
					{
						Cookie ckie = ckies[i];
						if(ckie.getName().equalsIgnoreCase("FID"))
						{
							m_strFolderId = URLDecoder.decode(ckie.getValue());
							if(m_strFolderId.length() == 0)
								m_strFolderId = null;
							break;
						}
					}
				}


				if (m_strFolderId == null)
					throw new JspException("FolderID not specified and not found in session scope");


				m_folder = Folder.getById(con, m_strFolderId);
				pageContext.setAttribute(this.getId(), m_folder, PageContext.PAGE_SCOPE);
			}
			catch (SQLException e)
			{
				// Any exception here, including the JspException for a missing id, reaches the
				// outer handler, which logs it and rethrows it as a new JspException.
				throw new JspException(e.toString());
			}
			
			return EVAL_BODY_INCLUDE;

		}
		catch (Exception x)
		{
			pageContext.getServletContext().log("Exception in <schema:folder> tag:", x);
			throw new JspException(x.toString());
		}
		
	}
};
