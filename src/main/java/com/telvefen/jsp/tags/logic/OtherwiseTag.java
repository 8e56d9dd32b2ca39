/*
 * Fallback branch inside a choose tag. It renders its buffered body only when no earlier sibling
 * has marked the parent chosen.
 */
package com.telvefen.jsp.tags.logic;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class OtherwiseTag extends BodyTagSupport {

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
            throw new JspException("<logic:otherwise> must be within a <logic:chooseOne> or <logic:chooseAny>");
        }
        // This uses getAnyChosen rather than getChosen, so it also stays silent in chooseAny once
        // any when has matched; setChosen then blocks later otherwise tags.
        if (!parent.getAnyChosen()) {
            parent.setChosen();
            return EVAL_BODY_TAG;
        }
        return SKIP_BODY;
    }
}
