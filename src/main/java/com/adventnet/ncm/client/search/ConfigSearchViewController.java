/*
 * Runs a full-text search over the newest saved version of device configuration files and shows
 * the matching devices ten per page. processPreRendering splits the SEARCH_STRING parameter into
 * terms and quoted phrases, works out the device and config-type filters, and runs a capped count
 * query built by getApproximateMatches. It then runs a page query built by createSearchQuery and
 * hands results and paging state to the view as request attributes. Paging is keyed on resource
 * ids: the first and last RESOURCEID of the page shown go out as attributes and come back as
 * parameters to fetch the page next to it.
 */
package com.adventnet.ncm.client.search;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.reporting.utils.ReportUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * View controller for the config search results; it does all its work in processPreRendering
 * before the view renders, and processEventInTxn only refreshes the results area.
 */
public class ConfigSearchViewController extends TxnViewController {
    private static Logger logger = Logger.getLogger(ConfigSearchViewController.class.getName());

    /**
     * Assigned at the start of each search in processPreRendering; getApproximateMatches and
     * createSearchQuery both dereference it, so it must be set before either runs.
     */
    private NCMUserMgmtUtil userMgmtUtil = null;

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request,
                                        HttpServletResponse response, String viewUrl) throws Exception {
        logger.log(Level.FINEST,"processPreRendering called in ConfigSearchViewController");

        // A null SEARCH_STRING makes tokenizeSearchString throw a NullPointerException on indexOf;
        // the catch below handles it like an unterminated quote.
        String searchStr = request.getParameter("SEARCH_STRING");
        logger.finest("Search string is ... "+searchStr);

        request.setAttribute("SEARCH_STRING",searchStr);
        // Two copies are kept: the raw string and an HTML-encoded one for display.
        request.setAttribute("ORG_SEARCH_STRING",NCMClientUtil.encodeToHtml(searchStr));
        ArrayList tokenList = new ArrayList();

        StringBuffer searchTokensStr = new StringBuffer();

        try {
            // Fills tokenList with the words and phrases to match, and builds searchTokensStr as a
            // comma-prefixed list of the same tokens for the view.
            tokenizeSearchString(searchStr,tokenList,searchTokensStr);
            logger.finest("Token list : "+tokenList);
            // A string of only spaces or empty quotes yields no tokens, so the page shows no
            // matches and no query runs.
            if (tokenList.size() == 0) {
                request.setAttribute("NO_MATCHES",true);
                return super.processPreRendering(viewCtx,request,response,viewUrl);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while creating tokens from search string. Quotes may not be properly terminated" + e);
            request.setAttribute("INVALID_SEARCH_STRING",true);
            request.setAttribute("ERROR_MESSAGE","Could not execute search."+"<br><br>"+
            "Possible reason could be quotes &quot; are not properly terminated");
            return super.processPreRendering(viewCtx,request,response,viewUrl);
        }

        String firstResourceId = request.getParameter("FIRST_RESOURCE_ID");
        String lastResourceId = request.getParameter("LAST_RESOURCE_ID");

        logger.finest("Incoming first resource id : "+firstResourceId);
        logger.finest("Incoming last resource id : "+lastResourceId);

        boolean isRefineSearch = false;
        boolean isPrev = false;
        boolean isNext = false;
        boolean isRunningSelected = false;
        boolean isStartupSelected = false;
        long[] selectedDeviceList = null;

        // Only the presence of REFINE_SEARCH counts, not its value; a refine search ignores the
        // IS_PREV and IS_NEXT flags entirely.
        String refineSearch = request.getParameter("REFINE_SEARCH");
        if (refineSearch != null) {
            isRefineSearch = true;
            logger.finest("Refine Search called");
        }
        if (isRefineSearch) {
            boolean dg_selected = DeviceChooserUtil.getInstance().isDeviceGroupSelected(request);

            // With a device group chosen, the filter becomes the resource ids of that group that
            // the device chooser returns for this user.
            if (dg_selected) {
                DeviceChooserUtil deviceChooserUtil = DeviceChooserUtil.getInstance();
                Long dg_id = deviceChooserUtil.getDeviceGroupId(request);
                logger.finest("Device Group Selected : "+dg_id);
                List resources = deviceChooserUtil.getAssociatedResourceIdsForUser(dg_id,request);
                logger.log(Level.FINEST,"Resources present in the DeviceGroup({0}) : {1}",new Object[]{dg_id,resources});
                int len = resources.size();
                selectedDeviceList = new long[len];
                for(int i=0;i<len;i++) {
                    selectedDeviceList[i] = ((Long)resources.get(i)).longValue();
                }
            }
            else {
                // Without a group, the individually chosen ids are read back from the right side
                // of the device chooser query's criteria, which this code expects to hold a String
                // array of numeric ids.
                SelectQuery sq = DeviceChooserUtil.getInstance().getSelectQuery(request);
                String[] resourceIds = ((String[]) sq.getCriteria().getRightCriteria().getValue());
                int len = resourceIds.length;
                logger.finest("Individual resources selected : "+len);
                selectedDeviceList = new long[len];
                for(int i=0;i<len;i++) {
                    selectedDeviceList[i] = Long.parseLong(resourceIds[i]);
                }
            }
        }
        else {
            String isPrevStr = request.getParameter("IS_PREV");
            if (isPrevStr != null && isPrevStr.equals("true")) {
                isPrev = true;
                logger.finest("Previous clicked");
            }
            String isNextStr = request.getParameter("IS_NEXT");
            if (isNextStr != null && isNextStr.equals("true")) {
                isNext = true;
                logger.finest("Next clicked");
            }
            // On paging, the device filter chosen earlier comes back through the
            // SELECTED_DEVICE_LIST parameters; when they are absent, the list stays null and no
            // device filter applies.
            String[] selectedDevices = request.getParameterValues("SELECTED_DEVICE_LIST");
            if(selectedDevices != null){
                int len = selectedDevices.length;
                selectedDeviceList = new long[len];
                for(int i=0;i<len;i++) {
                    selectedDeviceList[i] = Long.parseLong(selectedDevices[i]);
                }
            }
        }
        // A fresh search matches both running and startup configs; refine and paging requests use
        // only the types whose parameter is exactly "true".
        if (!isRefineSearch && !isPrev && !isNext) {
            isRunningSelected = true;
            isStartupSelected = true;
        }
        else {
            String isRunSelectedStr = request.getParameter("RUNNING_CONFIG");
            if (isRunSelectedStr != null && isRunSelectedStr.equals("true")) {
                isRunningSelected = true;
            }
            String isStartSelectedStr = request.getParameter("STARTUP_CONFIG");
            if (isStartSelectedStr != null && isStartSelectedStr.equals("true")) {
                isStartupSelected = true;
            }
        }

        logger.finest("isRunningSelected : "+isRunningSelected+" isStartupSelected : "+isStartupSelected);

        userMgmtUtil = NCMUserMgmtUtil.getInstance();

        // Paging requests can pass the earlier count back in APPROX_MATCHES, so the count query
        // runs only when that parameter is absent.
        String approxMatches = request.getParameter("APPROX_MATCHES");
        if (approxMatches == null) {
            approxMatches=getApproximateMatches(tokenList,request,isRunningSelected,isStartupSelected,
                                                    selectedDeviceList);
        }
        logger.finest("Number of Matches : "+approxMatches);
        // "No Matches" is the sentinel getApproximateMatches returns for a zero count; any other
        // value is a count or "More than 50 matches" and is shown as is.
        if (!approxMatches.equals("No Matches")) {
            request.setAttribute("APPROX_MATCHES",approxMatches);

            SelectQueryImpl queryImpl = createSearchQuery(tokenList,firstResourceId,lastResourceId,
                                                    isRunningSelected,isStartupSelected,selectedDeviceList,request);
            logger.finest("Search query is : "+queryImpl);
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dObj = persistence.get(queryImpl);
            logger.finest("Search result DO : "+dObj);

            if (!dObj.isEmpty()) {
                ArrayList rowList = new ArrayList();
                Iterator itr = dObj.getRows("Resources");
                int resourceCount = 0;

                // Forward and first pages come back sorted by ascending RESOURCEID; at most ten
                // Resources rows are kept, and an eleventh row means a later page exists.
                if (!isPrev) {
                    while(itr.hasNext()) {
                        rowList.add(itr.next());
                        resourceCount++;
                        if (resourceCount == 10) {
                            break;
                        }
                    }
                    if (itr.hasNext()) {
                        logger.finest("Setting show next to true");
                        request.setAttribute("SHOW_NEXT",true);
                    }
                    // Arriving by Next means an earlier page exists, so Prev is offered without
                    // checking.
                    if (isNext) {
                        logger.finest("Setting show prev to true");
                        request.setAttribute("SHOW_PREV",true);
                    }
                }
                else {
                    // Going back, the query sorts by descending RESOURCEID, so each row is
                    // inserted at the front to restore ascending order. Example: with the current
                    // page starting at id 100, rows 99, 98, ... 90 come in, and inserting each at
                    // index 0 leaves 90 through 99.
                    while(itr.hasNext()) {
                        rowList.add(0,itr.next());
                        resourceCount++;
                        if (resourceCount == 10) {
                            break;
                        }
                    }

                    // An eleventh row in descending order means there are still earlier pages.
                    if (itr.hasNext()) {
                        logger.finest("Setting show prev to true");
                        request.setAttribute("SHOW_PREV",true);
                    }

                    // Arriving by Prev means the page just left exists, so Next is always offered.
                    logger.finest("Setting show next to true");
                    request.setAttribute("SHOW_NEXT",true);
                }

                logger.finest("RowList : "+rowList);
                // These ids bound the next page query: LAST_RESOURCE_ID becomes a greater-than
                // filter for Next and FIRST_RESOURCE_ID a less-than filter for Prev.
                Long firstResId = (Long)((Row)rowList.get(0)).get("RESOURCEID");
                request.setAttribute("FIRST_RESOURCE_ID",firstResId.toString());
                Long lastResId = (Long)((Row)rowList.get(rowList.size()-1)).get("RESOURCEID");
                request.setAttribute("LAST_RESOURCE_ID",lastResId.toString());

                setPageNumber(request,isPrev,isNext);

                // Filters and tokens are written back so that the paging links can resend them
                // with the next request.
                if (selectedDeviceList != null) {
                    request.setAttribute("SELECTED_DEVICE_LIST",selectedDeviceList);
                }
                request.setAttribute("IS_STARTUP_SELECTED",isStartupSelected);
                request.setAttribute("IS_RUNNING_SELECTED",isRunningSelected);
                request.setAttribute("SearchTokenList",searchTokensStr.toString());
                request.setAttribute("RowList",rowList);
                request.setAttribute("DataObject",dObj);
            }
            else {
                request.setAttribute("NO_MATCHES",true);
                logger.finest("No Matches found");
                // Tells the view which navigation step found nothing, so it can tell that apart
                // from a search with no hits at all.
                if (isNext) {
                    request.setAttribute("NO_MATCHES_NAVIG","Next");
                }
                else if (isPrev) {
                    request.setAttribute("NO_MATCHES_NAVIG","Prev");
                }
            }
        }
        else {
            logger.finest("No matches found");
            request.setAttribute("NO_MATCHES",true);
        }
        return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

    /**
     * Derives the page number shown from the incoming PAGE_NO, moving it by one for Next or Prev.
     * Example: PAGE_NO "3" with Next gives 4, with Prev gives 2; a missing value gives 1 with no
     * step, and a value that is not a number also gives 1.
     */
    static void setPageNumber(HttpServletRequest request,boolean isPrev,boolean isNext){
        int pageNo = 1;
        String pageNoStr = request.getParameter("PAGE_NO");
        logger.finest("Page no got : "+pageNoStr);
        if (pageNoStr != null) {
            try {
                pageNo = Integer.parseInt(pageNoStr);
                if(isNext) {
                    pageNo++;
                }
                else if(isPrev) {
                    pageNo--;
                }
            }
            catch(NumberFormatException nfe) {
                pageNo = 1;
            }
        }
        request.setAttribute("PAGE_NO",new Integer(pageNo));
    }

    /**
     * Counts the latest config versions whose contents match any token, under the same device,
     * config-type and user filters as the page query, and returns "No Matches", the count as a
     * string, or "More than 50 matches". Throws when tokenList is empty, since no search criteria
     * can be formed.
     */
    private String getApproximateMatches(ArrayList tokenList,HttpServletRequest request,boolean isRunningSelected,
                                                boolean isStartupSelected,long[] selectedDeviceList) throws Exception {
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMVersion"));

        Column verIdColumn = new Column("NCMVersion","VERSION_ID");
        queryImpl.addSelectColumn(verIdColumn);
        // The inner join to NCMConfigFileMaxVersion on MAX_VERSION_ID keeps only the newest
        // version of each file.
        queryImpl.addSortColumn(new SortColumn(verIdColumn,false));

        Join join = new Join("NCMVersion","NCMConfigFileMaxVersion",new String[] {"VERSION_ID"},
                                new String[] {"MAX_VERSION_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

        Criteria criteria = formSearchStrCriteria(tokenList);
        if (criteria != null) {
            queryImpl.setCriteria(criteria);

            boolean isAdmin = request.isUserInRole("Administrator");
            // The config file and resource config file joins are needed only when a device filter
            // or the user's device criteria will refer to resources.
            if (selectedDeviceList != null || !isAdmin) {
                join = new Join("NCMConfigFileMaxVersion","NCMConfigFile",new String[] {"FILE_ID"},
                                new String[] {"FILE_ID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NCMConfigFile","NCMResourceConfigFile",new String[] {"FILE_ID"},
                                new String[] {"FILE_ID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);
            }
            if (selectedDeviceList != null) {
                Criteria cri = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),selectedDeviceList,Criteria.IN);
                queryImpl.setCriteria(queryImpl.getCriteria().and(cri));

                // When both config types are selected, no file type filter is added;
                // applyFileTypeCriteria is for the single-type case.
                if(!isRunningSelected || !isStartupSelected) {
                    applyFileTypeCriteria(isRunningSelected,isStartupSelected,queryImpl);
                }
            }
            // Users without the Administrator role get the join chain out to Resources and its
            // related tables, then their device criteria ANDed in; as all of these are inner
            // joins, versions lacking a row in any joined table are not counted.
            if(!isAdmin){
                join = new Join("NCMResourceConfigFile","Resources", new String[] {"RESOURCEID"},
                                new String[] {"RESOURCEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("Resources","NEComponent", new String[] {"RESOURCEID"},
                                new String[] {"NETWORKELEMENTID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NEComponent","NEInterface", new String[] {"RESOURCEID"},
                                new String[] {"RESOURCEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NEInterface","IPv4Address", new String[] {"NEINTERFACEADDRESSID"},
                                new String[] {"ADDRESSID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("Resources","NCMResourcesInfo", new String[]{"RESOURCEID"},
                                    new String[]{"RESOURCEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NCMResourcesInfo","NCMDeviceTemplate",new String[]{"DEVICETEMPLATEID"},
                                    new String[]{"DEVICETEMPLATEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NCMDeviceTemplate","NCMVendorDevice",new String[]{"DEVICETEMPLATEID"},
                                    new String[]{"DEVICETEMPLATEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NCMVendorDevice","NCMVendor",new String[]{"VENDORID"},
                                    new String[]{"VENDORID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("NCMResourcesInfo","NCMResourceStateHolder",new String[]{"RESOURCEID"},
                                    new String[]{"RESOURCEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                join = new Join("Resources","NCMResource",new String[]{"RESOURCEID"},
                                    new String[]{"RESOURCEID"},Join.INNER_JOIN);
                queryImpl.addJoin(join);

                Criteria deviceCri = userMgmtUtil.getDeviceCriteriaForUser(userMgmtUtil.getLoginID(request));
                queryImpl.setCriteria(queryImpl.getCriteria().and(deviceCri));
            }

                // The range is 51 rather than 50 so that a count above 50 can be detected; the
                // loop below counts NCMVersion rows in the result.
                queryImpl.setRange(new Range(0,51));

                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                DataObject dObj = persistence.get(queryImpl);
                logger.finest("DO for matches : " + dObj);
                int noOfMatches = 0;
                Iterator itr = dObj.getRows("NCMVersion");
                while(itr.hasNext()) {
                    itr.next();
                    noOfMatches++;
                }

                if (noOfMatches > 50) {
                    return "More than 50 matches";
                }
                else {
                    if (noOfMatches == 0) {
                        return "No Matches";
                    }
                    else {
                        return (""+noOfMatches);
                    }
                }
        }
        else {
            logger.log(Level.SEVERE,"Could not form search criteria to get matches");
            throw new Exception("Could not form search criteria");
        }
    }

    /**
     * Builds an OR of LIKE criteria on the version contents, one per token, each wrapped in
     * asterisks on both sides. Example: tokens [interface, ip route] give FILE_CONTENTS LIKE
     * *interface* OR FILE_CONTENTS LIKE *ip route*. Returns null for an empty list, which both
     * query builders turn into an exception.
     */
    private Criteria formSearchStrCriteria(ArrayList tokenList) {
        int size = tokenList.size();
        Criteria searchCri = null;
        Criteria tempCri = null;

        Column fileContentsCol = new Column("NCMVersion","FILE_CONTENTS");

        for (int i=0;i<size;i++) {
            tempCri = new Criteria(fileContentsCol,"*"+tokenList.get(i)+"*",Criteria.LIKE);
            if (searchCri != null) {
                searchCri = searchCri.or(tempCri);
            }
            else {
                searchCri = tempCri;
            }
        }
        return searchCri;
    }

    /**
     * Builds the page query on the user-scoped resource query: it joins each resource through its
     * config files to their newest version and keeps only primary-interface rows whose contents
     * match a token. It applies the paging bounds, device filter, file type and, for
     * non-administrators, the user's device criteria. Throws when tokenList is empty.
     */
    private SelectQueryImpl createSearchQuery(ArrayList tokenList,String firstResourceId,String lastResourceId,
                                                boolean isRunningSelected,
                                                boolean isStartupSelected,long[] selectedDeviceList,HttpServletRequest request) throws Exception {
        SelectQueryImpl queryImpl = (SelectQueryImpl) userMgmtUtil.getResourceSelectQuery(false);

        Column column = new Column("NEComponent","RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEComponent","NETWORKELEMENTID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface","RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface","ISPRIMARY");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface","NEINTERFACEADDRESSID");
        queryImpl.addSelectColumn(column);
        column = new Column("IPv4Address","ADDRESSID");
        queryImpl.addSelectColumn(column);
        column = new Column("IPv4Address","ADDRESS");
        queryImpl.addSelectColumn(column);

        queryImpl.addSelectColumn(new Column("NCMResourceConfigFile","RESOURCEID"));
        queryImpl.addSelectColumn(new Column("NCMResourceConfigFile","FILE_ID"));
        queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_ID"));
        queryImpl.addSelectColumn(new Column("NCMConfigFile","FILE_TYPE"));
        queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion","FILE_ID"));
        queryImpl.addSelectColumn(new Column("NCMConfigFileMaxVersion","MAX_VERSION_ID"));
        queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
        queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_NO"));

        Join join = new Join("Resources","NCMResourceConfigFile",new String[] {"RESOURCEID"},
                                new String[] {"RESOURCEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMResourceConfigFile","NCMConfigFile",new String[] {"FILE_ID"},
                        new String[] {"FILE_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[] {"FILE_ID"},
                        new String[] {"FILE_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMConfigFileMaxVersion","NCMVersion",new String[] {"MAX_VERSION_ID"},
                        new String[] {"VERSION_ID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

        queryImpl.addSelectColumn(new Column("NCMResourcesInfo","*"));
        queryImpl.addSelectColumn(new Column("NCMResource","RESOURCEID"));
        queryImpl.addSelectColumn(new Column("NCMResource","SERIES"));
        queryImpl.addSelectColumn(new Column("NCMResource","MODEL"));
        queryImpl.addSelectColumn(new Column("NCMDeviceTemplate","DEVICETEMPLATEID"));

	ReportUtils.getInstance().getDevicePersonality(queryImpl);

        // The primary-interface criteria is set first, and every later condition is ANDed onto it.
        Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface","ISPRIMARY"),new Boolean(true),Criteria.EQUAL);
        queryImpl.setCriteria(neInterfaceCriteria);

        // A range of 21 leaves room to look past the ten rows shown on a page and detect whether
        // more exist.
        queryImpl.setRange(new Range(0,21));

        Criteria criteria = formSearchStrCriteria(tokenList);
        if (criteria != null) {
            queryImpl.setCriteria(queryImpl.getCriteria().and(criteria));

            // Next pages start after the last id shown; the id string must parse as a long or new
            // Long throws NumberFormatException.
            if (lastResourceId != null) {
                criteria = new Criteria(new Column("Resources","RESOURCEID"),new Long(lastResourceId),
                                            Criteria.GREATER_THAN);
                queryImpl.setCriteria(queryImpl.getCriteria().and(criteria));
            }
	    Column resIdColumn = new Column("Resources","RESOURCEID");
            // When a first id is present, the query fetches ids below it in descending order, so
            // the nearest earlier resources come first; otherwise rows are sorted ascending.
            // Should both ids be passed, both bounds apply and the sort is descending.
            if (firstResourceId != null) {
                criteria = new Criteria(new Column("Resources","RESOURCEID"),new Long(firstResourceId),
                                            Criteria.LESS_THAN);
                queryImpl.setCriteria(queryImpl.getCriteria().and(criteria));
                queryImpl.addSortColumn(new SortColumn(resIdColumn,false));
            }
            else {
                queryImpl.addSortColumn(new SortColumn(resIdColumn,true));
            }

            if (selectedDeviceList != null) {
                Criteria cri = new Criteria(new Column("Resources","RESOURCEID"),selectedDeviceList,Criteria.IN);
                queryImpl.setCriteria(queryImpl.getCriteria().and(cri));

                if(!isRunningSelected || !isStartupSelected) {
                    applyFileTypeCriteria(isRunningSelected,isStartupSelected,queryImpl);
                }
            }
            // The user's device criteria is ANDed only for users without the Administrator role,
            // matching the count query.
            if(!request.isUserInRole("Administrator")){
                Criteria deviceCri = userMgmtUtil.getDeviceCriteriaForUser(userMgmtUtil.getLoginID(request));
                queryImpl.setCriteria(queryImpl.getCriteria().and(deviceCri));
            }

            return queryImpl;
        }
        else {
            logger.log(Level.SEVERE,"Could not form search criteria to search");
            throw new Exception("Could not form search criteria");
        }
    }

    /**
     * Adds a FILE_TYPE filter for one config type and is called only when the two flags are not
     * both true. Startup wins when set; Running applies only when Startup is not set; with neither
     * set, nothing is added.
     */
    private void applyFileTypeCriteria(boolean isRunningSelected,boolean isStartupSelected,SelectQuery queryImpl) {
        if (isStartupSelected) {
            Criteria cri = new Criteria(new Column("NCMConfigFile","FILE_TYPE"),"Startup",Criteria.EQUAL);
            queryImpl.setCriteria(queryImpl.getCriteria().and(cri));
        }
        else {
            if (isRunningSelected) {
                Criteria cri = new Criteria(new Column("NCMConfigFile","FILE_TYPE"),"Running",Criteria.EQUAL);
                queryImpl.setCriteria(queryImpl.getCriteria().and(cri));
            }
        }
    }

   @Override
   public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,
                                       HttpServletResponse response, String eventType) throws Exception {
       // Refreshes the NCMConfigSearchResultsView content area and then forwards to the root view
       // URL.
       DynamicContentAreaAPI.updateDynamicContentArea(request,"NCMConfigSearchResultsView",null,null,null,true,true);
       return new ActionForward(WebViewAPI.getRootViewURL(request));
   }

    /**
     * Splits the search string into terms and double-quoted phrases, appending them in order to
     * tokenList and, each after a comma, to searchTokensStr. Example: a "b c" d gives tokens a, b
     * c and d, and the string ",a,b c,d". Throws when a quote has no closing partner.
     */
    private void tokenizeSearchString(String searchStr,ArrayList tokenList,StringBuffer searchTokensStr) throws Exception {
        if (searchStr.indexOf("\"") == -1) {
            logger.finest("No phrase, only terms");
            tokenizeString(searchStr,tokenList,searchTokensStr);
        }
        else {
            int startIndex = 0;
            int indexOfStartQuote = searchStr.indexOf("\"");
            while(indexOfStartQuote != -1) {
                // The closing quote is searched for after the opening one, so quotes pair up left
                // to right.
                int indexOfEndQuote = searchStr.indexOf("\"",indexOfStartQuote+1);
                if (indexOfEndQuote == -1) {
                    logger.finest("Invalid Search String. Quotes not closed properly");
                    throw new Exception("Invalid Search String. Quotes not closed properly");
                }
                // Text between the previous phrase and this one is split into plain terms, so
                // unquoted words in the middle are kept too.
                String strBeforeStartQuote = searchStr.substring(startIndex,indexOfStartQuote);
                tokenizeString(strBeforeStartQuote,tokenList,searchTokensStr);
                String phraseTemp = searchStr.substring(indexOfStartQuote+1, indexOfEndQuote);
                // An empty or whitespace-only phrase such as "" adds no token, though its
                // surrounding text is still split.
                if (phraseTemp.trim().length() > 0) {
                    searchTokensStr.append(","+phraseTemp);
                    tokenList.add(phraseTemp);
                }
                indexOfStartQuote = searchStr.indexOf("\"",indexOfEndQuote+1);
                String strAfterEndQuote = null;
                // Only after the last phrase is the remaining tail split; otherwise it becomes the
                // leading text of the next loop pass.
                if (indexOfStartQuote == -1) {
                    strAfterEndQuote = searchStr.substring(indexOfEndQuote+1,searchStr.length());
                    tokenizeString(strAfterEndQuote,tokenList,searchTokensStr);
                }
                startIndex = indexOfEndQuote + 1;
            }
        }
    }

    /**
     * Splits on single spaces only, so tabs and other whitespace stay inside terms. A blank input
     * adds nothing, and each term is appended to both outputs in the same order.
     */
    private void tokenizeString(String searchStr,ArrayList tokenList,StringBuffer searchTokensStr) {
        if (searchStr.trim().length() == 0) {
            return;
        }
        StringTokenizer strTok = new StringTokenizer(searchStr," ");
        while(strTok.hasMoreTokens()) {
            String nextToken = strTok.nextToken();
            searchTokensStr.append(","+nextToken);
            tokenList.add(nextToken);
        }
}

}
