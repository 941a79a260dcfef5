/*
 * Stand-in for the view framework's dynamicContentArea tag: shows the view kept for the area.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.web.ShowViewTag;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class DynamicContentAreaTag extends ShowViewTag {
    private String name;

    public void setName(String name) { this.name = name; }

    public int doStartTag() throws JspException {
        String[] content = DynamicContentAreaAPI.getCurrentContent((HttpServletRequest) pageContext.getRequest(), name);
        if (content != null) {
            setViewName(content[0]);
            setViewParams(content[1]);
            super.doStartTag();
        }
        return SKIP_BODY;
    }
}
