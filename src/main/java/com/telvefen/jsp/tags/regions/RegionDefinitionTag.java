package com.telvefen.jsp.tags.regions;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class RegionDefinitionTag extends RegionTag {
	
	
	private String scope = null;
	
	
	public void setScope(String scope) {
		this.scope = scope;
	}
		
	
	/**
	 * A definition may start from another region or from a template, but not both at once.
	 */
	public int doStartTag() throws JspException {
			
		if (region != null && template != null) {
			throw new JspException("regions can be created from a template or another region,but not both");
		}
		
		//can be created from another region or a template
		createRegionFromRegion();
			
		// The template is used only when copying from a region left region null.
		if (region == null) {
			createRegionFromTemplate();
		}
		
		return EVAL_BODY_INCLUDE;
		
	}
	
	
	/**
	 * Stored under the tag id in the chosen scope, so it can be found by key later.
	 */
	public int doEndTag() throws JspException {
		pageContext.setAttribute(id, region, getScope());
		// the container reuses this tag for later requests without calling release() or, for
		// attributes it already set, the setters
		region = null;
		return EVAL_PAGE;
	}

	
	/**
	 * Unknown names fall back to page scope; a null scope is also recorded as "page".
	 */
	protected int getScope() {
		
		int constant = PageContext.PAGE_SCOPE;
		
		scope = (scope == null) ? "page" : scope;
		
		if ("page".equalsIgnoreCase(scope)) {
			constant = PageContext.PAGE_SCOPE;
		} else if ("request".equalsIgnoreCase(scope)) {
			constant = PageContext.REQUEST_SCOPE;
		} else if ("session".equalsIgnoreCase(scope	)) {
			constant = PageContext.SESSION_SCOPE;
		} else if ("application".equalsIgnoreCase(scope)){
			constant = PageContext.APPLICATION_SCOPE;
		}
    	    	
		return constant;
	}
	
	
	public void cleanup() {
		super.cleanup();
		
		scope = "page";
	}
	
	
}
