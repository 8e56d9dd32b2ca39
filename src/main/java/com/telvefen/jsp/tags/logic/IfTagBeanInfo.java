package com.telvefen.jsp.tags.logic;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Names setTest(String) as the "test" property; by itself introspection takes setTest(boolean),
 * so the JSP compiler would turn a text test such as "1" into false.
 */
public class IfTagBeanInfo extends SimpleBeanInfo {

    public PropertyDescriptor[] getPropertyDescriptors() {
        return testProperty(IfTag.class);
    }

    public static PropertyDescriptor[] testProperty(Class c) {
        try {
            return new PropertyDescriptor[] { new PropertyDescriptor("test", null, c.getMethod("setTest", new Class[] { String.class })) };
        } catch (Exception e) {
            return null;
        }
    }
}
