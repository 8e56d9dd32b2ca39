/*
 * Creates a PxDirect handle for the tag body. On start it uses the connection of an enclosing
 * TransactionTag, if there is one, builds the handle with the configured log levels, and publishes
 * it in page scope under the tag id. The end tag removes that attribute, and nested tags reach the
 * handle through getPxDirect.
 */
package com.telvefen.jsp.tags.telvefen;

import com.telvefen.api.JPxDirect;
import com.telvefen.core.PxDirect;
import com.telvefen.jsp.tags.schema.TransactionTag;

import java.sql.Connection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class PxDirectTag extends TagSupport {

    public PxDirectTag() {
    }

    public JPxDirect getPxDirect() {
        return m_cDirect;
    }

    public int doEndTag() throws JspException {
        if(getId() != null)
            pageContext.removeAttribute(getId());
        return EVAL_PAGE;
    }

    public void setLogLevels(String strLogLevels) {
        m_strLogLevels = strLogLevels;
    }

    public int doStartTag() throws JspException {
        Connection cDB = null;
        TransactionTag trans = (TransactionTag)findAncestorWithClass(this,
            TransactionTag.class);

        // Without an enclosing transaction tag, the connection passed to Create stays null.
        if(trans != null)
            cDB = trans.getConnection();

        try {
            m_cDirect = PxDirect.Create(pageContext.getServletContext(), cDB, m_strLogLevels);

            if(getId() != null)
                pageContext.setAttribute(getId(), m_cDirect, PageContext.PAGE_SCOPE);

            return EVAL_BODY_INCLUDE;
        }
        catch(Throwable ex) {
            // Any failure, errors included, becomes a JspException that carries only the message.
            throw new JspException(ex.getMessage());
        }
    }

    private JPxDirect m_cDirect;
    private String m_strLogLevels = "info,warning,error";
}
