/*
 * Looks up image details for a session through the handle of the enclosing PxDirectTag. It parses
 * the pixel width and height from the returned text and exposes them as a SessionInfo in page
 * scope under the tag id. The end tag removes it again.
 */
package com.telvefen.jsp.tags.telvefen;

import com.telvefen.api.JPxDirect;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.regexp.RE;

/**
 * A tag that will incorporate the results of a Telvefen session into a variable
 * that can be displayed by output tags
 */
public class PxSessionTag extends TagSupport {

    public void setSession(String strSessionId) {
        m_strSessionId = strSessionId;
    }

    public int doEndTag() throws JspException {
        pageContext.removeAttribute(getId());
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {
        try {
            PxDirectTag pxdt = (PxDirectTag)findAncestorWithClass(this,
                PxDirectTag.class);
            if(pxdt != null) {
                JPxDirect pxd = pxdt.getPxDirect();

                // The session id is prefixed with "sess:" to form the key passed to GetImageInfo.
                String strSessionInfo = pxd.GetImageInfo("sess:" + m_strSessionId);

                pageContext.setAttribute(getId(), new SessionInfo(strSessionInfo), PageContext.PAGE_SCOPE);

                return EVAL_BODY_INCLUDE;
            }
            else {
                // This is thrown inside the try, so it surfaces as a JspException carrying this
                // message.
                throw new Exception("<telvefen:session> must be within <telvefen:pxdirect>");
            }
        }
        catch(Throwable ex) {
            throw new JspException(ex.getMessage());
        }
    }

    public static class SessionInfo {
        /**
         * The patterns match only digits, so a value too large for an int makes parseInt throw,
         * and doStartTag turns that into a JspException.
         */
        protected SessionInfo(String strSessionInfo) throws Exception {
            RE reWidth = new RE("<PixelWidth>([0-9]+)</PixelWidth>");
            RE reHeight = new RE("<PixelHeight>([0-9]+)</PixelHeight>");

            // For example, text containing <PixelWidth>640</PixelWidth> sets iImageWidth to 640,
            // and a missing element leaves the field at 0.
            if(reWidth.match(strSessionInfo)) {
                iImageWidth = Integer.parseInt(reWidth.getParen(1));
            }

            if(reHeight.match(strSessionInfo)) {
                iImageHeight = Integer.parseInt(reHeight.getParen(1));
            }
        }

        public int iImageWidth;
        public int iImageHeight;
    }

    private String m_strSessionId;
}
