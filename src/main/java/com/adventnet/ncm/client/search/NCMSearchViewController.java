/*
 * Turns a search form submission into a results view: the typed input and the target view name are
 * read from the request, and the input is URL-encoded and handed to that view through the dynamic
 * content area. The response then forwards to the root view URL, so the page reloads with the
 * results view in place.
 */
package com.adventnet.ncm.client.search;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;

import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMSearchViewController extends DefaultViewController
{
    private static Logger logger = Logger.getLogger(NCMSearchViewController.class.getName());

    /**
     * Passes the typed input to the named view as its SEARCH_STRING parameter, the name
     * NCMSearchResultsViewController reads, then forwards to the root view.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
        String search_input = request.getParameter("SEARCH_INPUT");
        String search_viewname = request.getParameter("SEARCH_VIEWNAME");
        logger.log(Level.FINEST,"SEARCH_INPUT : {0} SEARCH_VIEWNAME : {1}",new Object[]{search_input,search_viewname});
        // String.valueOf turns a missing SEARCH_INPUT into the text "null". Encoding keeps spaces
        // and symbols intact, so the results controller still receives the words separated by
        // spaces.
        String reqParams = "SEARCH_STRING="+URLEncoder.encode(String.valueOf(search_input), "UTF-8");
        DynamicContentAreaAPI.updateDynamicContentArea(request,search_viewname,search_viewname,null,reqParams,false,false);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
