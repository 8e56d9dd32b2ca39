package com.telvefen.jsp.tags.regions;

import com.telvefen.jsp.beans.regions.Region;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base of the region tags: a region is found by key, copied from another region or made from a
 * template.
 */
public class RegionTag extends TagSupport {

	protected Region region = null;
	protected String template = null;
	private String regionKey = null;

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setRegion(String regionKey) {
		this.regionKey = regionKey;
	}

	protected boolean findRegionByKey() throws JspException {
		region = null;
		if (regionKey != null) {
			region = (Region) pageContext.findAttribute(regionKey);
			if (region == null) {
				throw new JspException("Can't find region with key " + regionKey);
			}
		}
		return region != null;
	}

	protected void createRegionFromRegion() throws JspException {
		if (findRegionByKey()) {
			region = new Region(region.getContent(), region.getSections());
		}
	}

	protected void createRegionFromTemplate() throws JspException {
		if (template == null) {
			throw new JspException("Can't find template");
		}
		region = new Region(template);
	}

	public void cleanup() {
		region = null;
		template = null;
		regionKey = null;
	}
}
