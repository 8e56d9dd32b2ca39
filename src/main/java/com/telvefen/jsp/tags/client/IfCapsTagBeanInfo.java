package com.telvefen.jsp.tags.client;

import com.telvefen.jsp.tags.logic.IfTagBeanInfo;

import java.beans.PropertyDescriptor;

// takes setTest(String) for the "test" attribute, as IfTagBeanInfo does for <logic:if>:
public class IfCapsTagBeanInfo extends IfTagBeanInfo {
	public PropertyDescriptor[] getPropertyDescriptors() {
		return testProperty(IfCapsTag.class);
		}
	}
