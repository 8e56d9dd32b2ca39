/*
 * Branch of a choose tag. Its test, boolean or string, sets a flag. doStartTag renders the body
 * only if the flag is true and the parent reports nothing chosen, and it then marks the parent
 * chosen.
 */
package com.telvefen.jsp.tags.logic;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class WhenTag extends BodyTagSupport {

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
            return SKIP_BODY;
        } catch (Throwable x) {
            throw new JspException(x.toString());
        }
    }

    public int doStartTag() throws JspException {
        ChooseTagBase parent = (ChooseTagBase) findAncestorWithClass(this, ChooseTagBase.class);
        if (parent == null) {
            throw new JspException("<logic:when> must be within a <logic:chooseOne> or <logic:chooseAny>");
        }
        // In chooseOne, getChosen turns true after the first match, so later whens skip. chooseAny
        // always answers false, so each matching when renders.
        if ((m_bTest == true) && parent.getChosen() == false) {
            parent.setChosen();
            return EVAL_BODY_TAG;
        }
        // Only skipped branches clear the flag here.
        m_bTest = false;
        return SKIP_BODY;
    }

    /**
     * Same rules as IfTag: "true" or a nonzero integer gives true, and null or anything else gives
     * false.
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
