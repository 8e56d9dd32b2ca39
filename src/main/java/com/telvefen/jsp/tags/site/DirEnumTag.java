/*
 * Repeats its body once for each subdirectory of a path whose name matches a regular expression.
 * doStartTag resolves the path, lists the matching directories and publishes the first; each
 * doAfterBody advances the index and publishes the next. Each pass puts the name in page scope
 * under the tag id and the File under the name given to setItem, and doEndTag removes both.
 */
package com.telvefen.jsp.tags.site;

import com.telvefen.jsp.util.REFileNameFilter;

import java.io.File;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DirEnumTag extends BodyTagSupport {
	private String  m_strPath;
	private String  m_strFilter;
	private File[]  m_acSubdirs;
	private int     m_iCurrentIndex;
	
	public DirEnumTag() {
		super();
	}
	public void setItem(String strItem) {
		setValue("item", strItem);
	}
	public void setFilter(String strFilter) { m_strFilter = strFilter; }
	
	public int doAfterBody() throws JspException {
		m_iCurrentIndex++;
		// The same BodyContent collects the output of every pass, so it is written to the
		// enclosing writer only once, when the list runs out.
		if (m_iCurrentIndex >= m_acSubdirs.length) {
			try {
				getBodyContent().writeOut(getPreviousOut());
				return SKIP_BODY;
			}
			catch(Throwable x) {
				throw new JspException(x.toString());
			}
		}
		pageContext.setAttribute(getId(), m_acSubdirs[m_iCurrentIndex].getName(), PageContext.PAGE_SCOPE);
		pageContext.setAttribute((String)getValue("item"), m_acSubdirs[m_iCurrentIndex], PageContext.PAGE_SCOPE);
		return EVAL_BODY_AGAIN;
	}
	
	public int doEndTag() throws JspException {
		pageContext.removeAttribute(getId(), PageContext.PAGE_SCOPE);
		pageContext.removeAttribute((String)getValue("item"), PageContext.PAGE_SCOPE);
		return EVAL_PAGE;
	}

	public void setPath(String strPath) {
		m_strPath = strPath;
	}

	public int doStartTag() throws JspException {
		try {
			if (m_strFilter == null) {
				// The default pattern accepts any name.
				m_strFilter = "^.*$";
			}
			// The arguments true, false make the filter keep directories and drop plain files.
			REFileNameFilter cFilter = new REFileNameFilter(m_strFilter, true, false);
			
			System.out.println("m_strPath=" + m_strPath);
			String strFullPath = m_strPath;
			File dir = new File(strFullPath);
			// A relative path is taken as a web-application path; if getRealPath gives null, new
			// File throws and the caller sees a JspException.
			if (!dir.isAbsolute())
				strFullPath = pageContext.getServletContext().getRealPath(m_strPath);
			System.out.println("strFullPath=" + strFullPath);
			
			pageContext.getServletContext().log("Enumerating sub-directories in " + strFullPath);
			dir = new File(strFullPath);
			if (!dir.isAbsolute())
				return SKIP_BODY;
			else if (!dir.exists())
			    return SKIP_BODY;
			else if (!dir.isDirectory())
				return SKIP_BODY;
			m_acSubdirs = dir.listFiles(cFilter);
			if (m_acSubdirs.length==0) {
				return SKIP_BODY;
			}
			m_iCurrentIndex = 0;
			pageContext.setAttribute(getId(), m_acSubdirs[m_iCurrentIndex].getName(), PageContext.PAGE_SCOPE);
			pageContext.setAttribute((String)getValue("item"), m_acSubdirs[m_iCurrentIndex], PageContext.PAGE_SCOPE);
			// EVAL_BODY_AGAIN shares its value with EVAL_BODY_BUFFERED, so the body is buffered
			// for doAfterBody.
			return EVAL_BODY_AGAIN;
		} catch (Exception e) {
			throw new JspException(e.toString());
		}
	}
}
