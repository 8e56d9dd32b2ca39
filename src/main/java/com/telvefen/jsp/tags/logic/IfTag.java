/*
 * Conditional body tag. The test attribute, given as a boolean or a string, sets a flag.
 * doStartTag buffers the body only when that flag is true, and doAfterBody copies the buffered
 * body to the enclosing writer.
 */
package com.telvefen.jsp.tags.logic;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IfTag extends BodyTagSupport {

    public void release() {
        m_bTest = false;
    }

    public void setTest(String strTest) {
        m_bTest = evalExpression(strTest);
    }

    public void setTest(boolean bTest) {
        m_bTest = bTest;
    }

    public int doAfterBody() throws JspException {
        try {
            getBodyContent().writeOut(getPreviousOut());
        } catch (Throwable x) {
            throw new JspException(x.toString());
        }
        // Clearing the flag means a later doStartTag on this instance skips the body unless
        // setTest runs again.
        m_bTest = false;
        return SKIP_BODY;
    }

    public int doStartTag() throws JspException {
        if (m_bTest)
            return EVAL_BODY_TAG;
        return SKIP_BODY;
    }

    /**
     * For example, "true" or "5" give true, while null, "false", "0", "TRUE" or "yes" give false.
     */
    private boolean evalExpression(String expr) {
        if (expr == null)
            return false;

        if (expr.equals("true"))
            return true;

        if (expr.equals("false"))
            return false;

        try {
            int value = Integer.parseInt(expr);
            if (value == 0)
                return false;

            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private boolean m_bTest;
}
