/*
 * Declares a scripting variable named connection of type java.sql.Connection, visible only between
 * the tag's start and end.
 */
package com.telvefen.jsp.tags.schema;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TransactionTagInfo extends TagExtraInfo
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		VariableInfo vi[] = new VariableInfo[1];
		vi[0] = new VariableInfo("connection", "java.sql.Connection", true, VariableInfo.NESTED);
		return vi;
	}
}
