package com.telvefen.jsp.tags.logic;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class OtherwiseTag extends BodyTagSupport {

    public int doAfterBody() throws JspException {
        try {
            // Without this copy the buffered body would never reach the page.
            getBodyContent().writeOut(getPreviousOut());
            return SKIP_BODY;
        } catch (Throwable x) {
            throw new JspException(x.toString());
        }
    }
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private static Class chooseTagBaseClass;

    public int doStartTag() throws JspException {
        // The class is looked up by name once and cached in a static field; a race only repeats
        // the same lookup.
        ChooseTagBase parent = ((ChooseTagBase) findAncestorWithClass(this, (chooseTagBaseClass != null) ? chooseTagBaseClass : (chooseTagBaseClass = loadClass("com.telvefen.jsp.tags.logic.ChooseTagBase"))));
        if (parent == null) {
            throw new JspException("<logic:otherwise> must be within a <logic:chooseOne> or <logic:chooseAny>");
        }
        // Uses getAnyChosen, so in chooseAny this renders only when no branch ran; in chooseAny,
        // when bodies mark the parent as chosen too.
        if (!parent.getAnyChosen()) {
            parent.setChosen();
            return EVAL_BODY_TAG;
        }
        return SKIP_BODY;
    }
}
