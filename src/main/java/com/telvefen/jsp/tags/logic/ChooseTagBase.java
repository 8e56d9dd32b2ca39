/*
 * Parent of the choose tags. It holds a chosen flag that child when and otherwise tags read and
 * set, and it always includes its body.
 */
package com.telvefen.jsp.tags.logic;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public abstract class ChooseTagBase extends TagSupport {


    public void release() {
        m_bChosen = false;
    }

    public boolean getAnyChosen() {
        return m_bChosen;
    }

    public boolean getChosen() {
        return m_bChosen;
    }

    public void setChosen() {
        m_bChosen = true;
    }

    public int doStartTag() throws JspException {
        // Cleared at each start so that a reused instance begins every block with nothing chosen.
        m_bChosen = false;
        return EVAL_BODY_INCLUDE;
    }

    private boolean m_bChosen = false;
}
