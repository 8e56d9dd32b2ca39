package com.telvefen.jsp.tags.logic;

import java.beans.PropertyDescriptor;

public class WhenTagBeanInfo extends IfTagBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        return testProperty(WhenTag.class);
    }
}
