/*
 * Builds the device search results page by matching a space-separated search string against
 * resource names and primary IPv4 addresses, then showing matches ten at a time.
 * processPreRendering first gets a match count from getApproximateMatches and then runs the page
 * query from createResourcesSearchQuery. That query pages by resource ID instead of by row offset.
 * It then fetches the latest Startup and Running config backups of the shown resources with the
 * query from createQueryForBackupDate. Both the counting and the page queries use the keyword
 * filter from formSearchStrCriteria and limit non-administrators to their own devices, and every
 * result and paging flag reaches the view only as a request attribute.
 */
package com.adventnet.ncm.client.search;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.reporting.utils.ReportUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMSearchResultsViewController extends DefaultViewController
{
    private static Logger logger = Logger.getLogger(NCMSearchResultsViewController.class.getName());
    private ReportUtils reportUtils = ReportUtils.getInstance();
    /**
     * Assigned in processPreRendering before either query builder is called; getApproximateMatches
     * and createResourcesSearchQuery both dereference it, so they must run after that assignment.
     * As an instance field it is shared by every request served by the same controller instance.
     */
    private NCMUserMgmtUtil userMgmtUtil = null;

    /**
     * Fills the request with everything the results view needs and then defers to the default
     * rendering. It sets NO_MATCHES when the search string is blank, when nothing matches, or when
     * a page comes back empty. Otherwise it sets RowList, the paging flags, the first and last
     * resource IDs of the page, and the Startup and Running backup data.
     */
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response,String viewUrl) throws Exception
    {
        logger.log(Level.FINEST,"processPreRendering called in NCMSearchResultsViewController");
        String searchString = request.getParameter("SEARCH_STRING");
        logger.finest("Search String is : "+searchString);
        // A null string, or one holding only whitespace, never reaches the database and is
        // reported straight away as having no matches.
        if(searchString == null || (searchString.trim().length() == 0))
        {
            logger.finest("Invalid search string : "+searchString);
            request.setAttribute("NO_MATCHES",true);
            return(super.processPreRendering(viewCtx, request, response, viewUrl));
        }
        {
            // Trim the string of additional white spaces if any
            searchString = searchString.trim();
            // An HTML-encoded copy is kept for display, while the raw trimmed string is stored
            // later as SEARCH_STRING for the next request.
            request.setAttribute("ORG_SEARCH_STRING",NCMClientUtil.encodeToHtml(searchString));
            // These IDs are the page boundaries returned by an earlier response, and they make the
            // page query start after or before them.
            String firstResourceId = request.getParameter("FIRST_RESOURCE_ID");
            String lastResourceId = request.getParameter("LAST_RESOURCE_ID");
            logger.finest("Incoming first resource id : "+firstResourceId);
            logger.finest("Incoming last resource id : "+lastResourceId);

            // resource id of the first record is specified during previous button click
            // Resource id of the last record is specified during next button click

            boolean isPrev = false;
            boolean isNext = false;
            String isPrevStr = request.getParameter("IS_PREV");
            if(isPrevStr!=null && isPrevStr.equals("true"))
            {
                isPrev = true;
                logger.finest("Previous clicked");
            }
            String isNextStr = request.getParameter("IS_NEXT");
            if(isNextStr!=null && isNextStr.equals("true"))
            {
                isNext = true;
                logger.finest("Next clicked");
            }
            userMgmtUtil = NCMUserMgmtUtil.getInstance();
            // The count is computed only when the request does not already carry it, so paging
            // requests reuse the figure from the first page instead of counting again.
            String approxMatches = request.getParameter("APPROX_MATCHES");
            if(approxMatches==null)
            {
                approxMatches = getApproximateMatches(searchString,request);
            }
            logger.finest("Number of Matches : "+approxMatches);
            // This must match exactly the literal returned by getApproximateMatches for zero rows;
            // any other returned text counts as having matches.
            if((!approxMatches.equals("No Matches")))
            {
                request.setAttribute("APPROX_MATCHES",approxMatches);
                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                logger.log(Level.FINEST,"Creating the Main Query");
                SelectQueryImpl queryImpl = createResourcesSearchQuery(searchString,firstResourceId,lastResourceId,request);
                DataObject searchResultDO = persistence.get(queryImpl);
                logger.finest("Search Result DO is : "+searchResultDO);
                if(!searchResultDO.isEmpty())
                {
                    // Consider next 10 rows of DO for display
                    ArrayList rowList = new ArrayList();
                    Iterator itr = searchResultDO.getRows("Resources");
                    int resourceCount = 0;
                    // Forward paging example: IDs 1 to 25 match, the query returns 1 to 11 in
                    // ascending order, and 1 to 10 are kept.
                    if(!isPrev)
                    {
                        while(itr.hasNext())
                        {
                            rowList.add(itr.next());
                            resourceCount++;
                            if(resourceCount == 10)
                                break;
                        }
                        // The page query fetches up to 11 rows, so a leftover eleventh row means
                        // at least one more page exists.
                        if(itr.hasNext())
                        {
                            // More number of records exist
                            logger.finest("Setting show next to true");
                            request.setAttribute("SHOW_NEXT",true);
                        }
                        // Reaching a page through Next means an earlier page exists, so Prev is
                        // offered without a further check.
                        if(isNext)
                        {
                            // If next is enabled, then the previous option will also be enabled
                            logger.finest("Setting show prev to true");
                            request.setAttribute("SHOW_PREV",true);
                        }
                    }
                    else
                    {
                        // Rows come in descending order here, so they are prepended to restore ascending order
                        while(itr.hasNext())
                        {
                            // This reversal relies on the descending sort that
                            // createResourcesSearchQuery applies only when FIRST_RESOURCE_ID is
                            // sent. Example: from the page 11 to 20, the query returns 10, 9 and
                            // so on down to 1, and prepending gives 1 to 10.
                            rowList.add(0,itr.next());
                            resourceCount++;
                            if(resourceCount == 10)
                                break;
                        }
                        if(itr.hasNext())
                        {
                            logger.finest("Setting show prev to true");
                            request.setAttribute("SHOW_PREV",true);
                        }
                        logger.finest("Setting show next to true");
                        // Going back always leaves the page that was just left ahead, so Next is
                        // always enabled after Prev.
                        request.setAttribute("SHOW_NEXT",true);
                    }
                    logger.finest("RowList : "+rowList);
                    // Array list is traversed of rows to find the resourceids for these many records
                    int size = rowList.size();
                    // The IDs of the shown rows are gathered so that the backup query fetches data
                    // only for this page and not for the whole result set.
                    long[] resIdArray = new long[size];
                    for(int k=0; k<size; k++)
                    {
                        resIdArray[k] = ((Long)((Row)rowList.get(k)).get("RESOURCEID")).longValue();
                    }
                    // First row and last row of the required records are taken
                    Long firstResId = (Long)((Row)rowList.get(0)).get("RESOURCEID");
                    // These IDs are sent back as FIRST_RESOURCE_ID on Prev and LAST_RESOURCE_ID on
                    // Next, which is how the following page query finds its boundary.
                    request.setAttribute("FIRST_RESOURCE_ID",firstResId.toString());
                    Long lastResId = (Long)((Row)rowList.get(rowList.size()-1)).get("RESOURCEID");
                    request.setAttribute("LAST_RESOURCE_ID",lastResId.toString());

                    ConfigSearchViewController.setPageNumber(request,isPrev,isNext);

                    // Select Query for Fetching the backup date - Both startup and running config
                    SelectQueryImpl backupDateQuery = createQueryForBackupDate();
                    // Criteria is framed by specifying all the resourceids and the config file type
                    Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resIdArray,QueryConstants.IN);
                    Column fileType = new Column("NCMConfigFile", "FILE_TYPE");
                    // Startup and Running backups are fetched by separate queries, and the view
                    // receives them as two separate DataObjects.
                    Criteria stCriteria = criteria.and(new Criteria(fileType,"Startup",QueryConstants.EQUAL));
                    backupDateQuery.setCriteria(stCriteria);
                    DataObject startupConfDO = persistence.get(backupDateQuery);
                    logger.finest("Startup Config File Details DO is : "+startupConfDO);
                    // The same query object is reused, and its filter is swapped for one that
                    // selects Running files for the same resource IDs.
                    Criteria runCriteria = criteria.and(new Criteria(fileType,"Running",QueryConstants.EQUAL));
                    backupDateQuery.setCriteria(runCriteria);
                    DataObject runningConfDO = persistence.get(backupDateQuery);
                    logger.finest("Running Config File Details DO is : "+runningConfDO);
                    request.setAttribute("RowList",rowList);
                    request.setAttribute("SEARCH_RESULT",searchResultDO);
                    request.setAttribute("STARTUP_VERSION_INFO",startupConfDO);
                    request.setAttribute("RUNNING_VERSION_INFO",runningConfDO);
                    request.setAttribute("SEARCH_STRING",searchString);
                }
                else
                {
                    request.setAttribute("NO_MATCHES",true);
                    logger.finest("No Matches found");
                    // A page can be empty after navigation even when the count found matches, and
                    // this tells the view which direction produced the empty page.
                    if(isNext)
                    {
                        request.setAttribute("NO_MATCHES_NAVIG","Next");
                    }
                    else if(isPrev)
                    {
                        request.setAttribute("NO_MATCHES_NAVIG","Prev");
                    }
                }
            }
            else
            {
                logger.finest("No matches found");
                request.setAttribute("NO_MATCHES",true);
            }
            return(super.processPreRendering(viewCtx, request, response, viewUrl));
        }
    }

    /**
     * Counts the matching resources visible to the user and returns the text shown to the user. It
     * returns "No Matches" for zero, the plain number for 1 to 50, and "More than 50 matches" when
     * the fetched rows exceed 50.
     */
    private String getApproximateMatches(String searchString, HttpServletRequest request) throws Exception
    {
        SelectQueryImpl queryImpl = (SelectQueryImpl)userMgmtUtil.getResourceSelectQuery(true);
        Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface", "ISPRIMARY"),new Boolean(true),QueryConstants.EQUAL);
        queryImpl.setCriteria(neInterfaceCriteria);
        reportUtils.getDevicePersonality(queryImpl);
        Criteria compCriteria = formSearchStrCriteria(searchString);
        queryImpl.setCriteria(queryImpl.getCriteria().and(compCriteria));
        new Column("Resources","RESOURCENAME");
        // One more than the limit is fetched to detect "more than 50"
        queryImpl.setRange(new Range(0, 51));
        // Non-administrators only count devices assigned to their login, so their total agrees
        // with the pages they can see.
        if(!request.isUserInRole("Administrator"))
        {
            Criteria deviceCri = userMgmtUtil.getDeviceCriteriaForUser(userMgmtUtil.getLoginID(request));
            queryImpl.setCriteria(queryImpl.getCriteria().and(deviceCri));
        }
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject matchesDO = persistence.get(queryImpl);
        logger.finest("Matches DO is : "+matchesDO);
        int noOfMatches = 0;
        // Rows are counted one by one from the fetched DataObject, so the count can never exceed
        // the 51 rows the range allows.
        Iterator itr = matchesDO.getRows("Resources");
        while(itr.hasNext())
        {
            itr.next();
            noOfMatches++;
        }
        // Example: 51 fetched rows give "More than 50 matches", while 37 rows give "37".
        if(noOfMatches > 50)
            return "More than 50 matches";
        if(noOfMatches == 0)
            return "No Matches";
        else
            return (""+noOfMatches);
    }

    /**
     * Builds the query for one page of up to 11 matching resources, with the display columns for
     * interface address, vendor, status, series and model. Without boundary IDs it returns the
     * first page in ascending ID order. With LAST_RESOURCE_ID it returns IDs above that value, and
     * with FIRST_RESOURCE_ID it returns IDs below it in descending order.
     */
    private SelectQueryImpl createResourcesSearchQuery(String searchString, String firstResourceId, String lastResourceId, HttpServletRequest request) throws Exception
    {
        //Forming the query
        SelectQueryImpl queryImpl = (SelectQueryImpl)userMgmtUtil.getResourceSelectQuery(false);
        // Each related table's key column is selected along with its data column, which the
        // DataObject needs in order to hold the rows of that table.
        Column column = new Column("NEComponent", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEComponent", "NETWORKELEMENTID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface", "ISPRIMARY");
        queryImpl.addSelectColumn(column);
        column = new Column("NEInterface", "NEINTERFACEADDRESSID");
        queryImpl.addSelectColumn(column);
        column = new Column("IPv4Address", "ADDRESSID");
        queryImpl.addSelectColumn(column);
        column = new Column("IPv4Address", "ADDRESS");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResourcesInfo", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResourcesInfo", "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMDeviceTemplate", "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMVendorDevice", "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMVendorDevice", "VENDORID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMVendor", "VENDORID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMVendor", "VENDORNAME");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResourceStateHolder", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResourceStateHolder", "STATUS");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResource", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResource", "SERIES");
        queryImpl.addSelectColumn(column);
        column = new Column("NCMResource", "MODEL");
        queryImpl.addSelectColumn(column);

        // Only primary interfaces are kept, so each resource is matched and shown with a single
        // IPv4 address.
        Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface", "ISPRIMARY"),new Boolean(true),QueryConstants.EQUAL);
        queryImpl.setCriteria(neInterfaceCriteria);
        reportUtils.getDevicePersonality(queryImpl);
        Criteria compCriteria = formSearchStrCriteria(searchString);
        queryImpl.setCriteria(queryImpl.getCriteria().and(compCriteria));
        // One more than the page size is fetched to know whether another page exists
        queryImpl.setRange(new Range(0, 11));
        Column resourceColumn = new Column("Resources","RESOURCEID");
        // Both boundaries are applied when both IDs are sent, which narrows the result to IDs
        // strictly between them.
        if(lastResourceId!=null)
        {
            // Next page: resources after the last one shown
            Criteria criteria = new Criteria(resourceColumn,new Long(lastResourceId),QueryConstants.GREATER_THAN);
            queryImpl.setCriteria(queryImpl.getCriteria().and(criteria));
        }
        if(firstResourceId!=null)
        {
            // Previous page: resources before the first one shown, nearest first
            Criteria criteria = new Criteria(resourceColumn,new Long(firstResourceId),QueryConstants.LESS_THAN);
            queryImpl.setCriteria(queryImpl.getCriteria().and(criteria));
            // The descending sort makes the 11-row range take the IDs nearest to the boundary,
            // which processPreRendering then reverses back to ascending order.
            queryImpl.addSortColumn(new SortColumn(resourceColumn,false));
        }
        else
            queryImpl.addSortColumn(new SortColumn(resourceColumn,true));
        if(!request.isUserInRole("Administrator"))
        {
            Criteria deviceCri = userMgmtUtil.getDeviceCriteriaForUser(userMgmtUtil.getLoginID(request));
            queryImpl.setCriteria(queryImpl.getCriteria().and(deviceCri));
        }
        return queryImpl;
    }

    /**
     * Builds a query with no filter that follows a resource through its config files to the newest
     * version of each file, and selects that version's TIMESTAMP. The caller adds the resource and
     * file-type criteria. Every join is an inner join, so a resource that has no file of the
     * requested type produces no row.
     */
    private SelectQueryImpl createQueryForBackupDate()
    {
        SelectQueryImpl confQueryImpl = new SelectQueryImpl(new Table("Resources"));
        Column column = new Column("Resources","RESOURCEID");
        confQueryImpl.addSelectColumn(column);
        column = new Column("NCMResourceConfigFile","FILE_ID");
        confQueryImpl.addSelectColumn(column);
        column = new Column("NCMResourceConfigFile","RESOURCEID");
        confQueryImpl.addSelectColumn(column);
        Join join =  new Join("Resources","NCMResourceConfigFile",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},"Resources","NCMResourceConfigFile",Join.INNER_JOIN);
        confQueryImpl.addJoin(join);
        column = new Column("NCMConfigFile","FILE_ID");
        confQueryImpl.addSelectColumn(column);
        column = new Column("NCMConfigFile","FILE_TYPE");
        confQueryImpl.addSelectColumn(column);
        join =  new Join("NCMResourceConfigFile","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},"NCMResourceConfigFile","NCMConfigFile",Join.INNER_JOIN);
        confQueryImpl.addJoin(join);

        column = new Column("NCMConfigFileMaxVersion","FILE_ID");
        confQueryImpl.addSelectColumn(column);
        column = new Column("NCMConfigFileMaxVersion","MAX_VERSION_ID");
        confQueryImpl.addSelectColumn(column);
        join =  new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},"NCMConfigFile","NCMConfigFileMaxVersion",Join.INNER_JOIN);
        confQueryImpl.addJoin(join);

        // NCMVersion is joined on the MAX_VERSION_ID of the file, so only the latest backup of
        // each file is returned and not its full history.
        column = new Column("NCMVersion","VERSION_ID","VERSION_ID");
        confQueryImpl.addSelectColumn(column);
        column = new Column("NCMVersion","TIMESTAMP","TIMESTAMP");
        confQueryImpl.addSelectColumn(column);
        join =  new Join("NCMConfigFileMaxVersion","NCMVersion",new String[]{"MAX_VERSION_ID"},new String[]{"VERSION_ID"},"NCMConfigFileMaxVersion","NCMVersion",Join.INNER_JOIN);
        confQueryImpl.addJoin(join);

        return confQueryImpl;
    }

    /**
     * Turns each space-separated token into a wildcard match on either resource name or IPv4
     * address, and combines the tokens with OR, so a resource matching any one token is found.
     * Example: "core 10.1" matches a name containing "core" or an address containing "10.1".
     */
    private Criteria formSearchStrCriteria(String searchString)
    {
        StringTokenizer strTok = new StringTokenizer(searchString," ");
        Criteria compCriteria = null;
        Criteria criteria = null;
        String keyword = null;
        while(strTok.hasMoreTokens())
        {
            // Wrapping the token in asterisks makes it match anywhere inside the column value, not
            // only as a prefix or as the whole value.
            keyword = "*"+strTok.nextToken()+"*";
            logger.finest("Search Keyword is : "+keyword);
            criteria = new Criteria(new Column("Resources","RESOURCENAME"),keyword,QueryConstants.LIKE);
            criteria = criteria.or(new Criteria(new Column("IPv4Address","ADDRESS"),keyword,QueryConstants.LIKE));
            if(compCriteria!=null)
                compCriteria = compCriteria.or(criteria);
            else
                compCriteria = criteria;
        }
        // This is null when the string has no tokens; processPreRendering prevents that by passing
        // only a trimmed, non-empty string.
        return compCriteria;
    }
}
