package com.telvefen.jsp.tags.regions;

import com.telvefen.jsp.beans.regions.Region;
import com.telvefen.jsp.beans.regions.RegionStack;
import com.telvefen.jsp.beans.regions.Section;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * renders a region
 * can refer to a region by key or create it from a template
 */
public class RenderTag extends RegionTag {

	private String sectionName = null;
	private String role = null;


	public void setSection(String s) {
		this.sectionName = s;
	}

	public void setRole(String s) {
		this.role = s;
	}


	protected boolean renderingRegion() {
		return this.sectionName == null;
	}

	protected boolean renderingSection() {
		return !renderingRegion();
	}



	/**
	 * A role the user lacks skips the body, and doEndTag then renders nothing.
	 */
	public int doStartTag() throws JspException {

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		if (this.role != null && !request.isUserInRole(this.role)) {
				return SKIP_BODY;
		} else {
			//find it if supplied, otherwise create from template
			if (renderingRegion()) {
				// A stored region found by key is used first; the template is only the fallback.
				if (!findRegionByKey()) {
					createRegionFromTemplate();
				}

				//push onto stack.
				RegionStack.push(pageContext, this.region);
			}

			return EVAL_BODY_INCLUDE;
		}
	}



	public int doEndTag() throws JspException {

		// the start tag pushed nothing for a role the user lacks
		if (this.role != null && !((HttpServletRequest) pageContext.getRequest()).isUserInRole(this.role)) return EVAL_PAGE;

		// Section rendering relies on an enclosing render tag having pushed its region.
		Region region = RegionStack.peek(this.pageContext);

		if (region == null) {
			throw new JspException("Can't find region");
		}

		if (renderingSection()) {
			Section section = region.get(sectionName);
			// A missing section renders nothing and the page goes on.
			if (section == null) return EVAL_PAGE;
				section.render(pageContext);

		} else if (renderingRegion()) {

			try {
				region.render(pageContext);
				// Pops only after rendering succeeds; if rendering throws, the region stays on the
				// stack.
				RegionStack.pop(this.pageContext);
			} catch (Exception ex) {
				throw new JspException(ex.getMessage());
			}
		}

		return EVAL_PAGE;
	}

	public void release() {
		super.release();
		cleanup();
	}

	public void cleanup() {
		super.cleanup();
		sectionName = null;
		role = null;
	}
}
