/*
 * Stand-in for the view framework's defaultDynamicContent tag: when the default area holds no
 * view yet, it gets the view named by the tile name.
 */
package com.adventnet.client.view.dynamiccontentarea.web;

import com.adventnet.client.view.ViewModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.tagext.TagSupport;

public class DefaultDynamicContentTag extends TagSupport {
    private String tileName;

    public void setTileName(String tileName) { this.tileName = tileName; }

    public int doStartTag() {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        if (DynamicContentAreaAPI.getCurrentContent(request, null) == null && ViewModel.exists(tileName)) {
            DynamicContentAreaAPI.updateDynamicContentArea(request, tileName, tileName, null, null, false, false);
        }
        return SKIP_BODY;
    }
}
