/*
 * Declares two new Integer scripting variables named by the idWidth and idHeight attributes,
 * matching the values getSize stores under those names in page scope.
 */
package com.cj.image;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class getSizeVars extends TagExtraInfo {

	public VariableInfo[] getVariableInfo(TagData data) {
		String nameW = data.getAttributeString("idWidth");
		String nameH = data.getAttributeString("idHeight");
        // AT_END exposes each variable only after the end tag, once doEndTag has set it.
        VariableInfo info1 = new VariableInfo(nameW, "java.lang.Integer",true,VariableInfo.AT_END);
        VariableInfo info2 = new VariableInfo(nameH, "java.lang.Integer",true,VariableInfo.AT_END);
        return new VariableInfo[] { info1, info2 };
	}
	
}
