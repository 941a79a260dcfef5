/*
 * Backs the view that pushes the configuration stored under a label to devices. Before rendering,
 * it lists the labels the selection can use: every label on one device's configuration versions,
 * or, for several devices, only the labels found on all of them, counted from a grouped query. On
 * the Download event, processEventInTxn checks download permission and then takes exactly one
 * path: an approval request, a scheduled task through ScheduleDownloadClientUtil, or an immediate
 * upload by label name to each device. Targets come from DEVICE_GROUP_ID when it is set, else from
 * RESOURCE_ID, and any exception becomes a failure message plus a rollback mark.
 */
package com.adventnet.ncm.client.download;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.NCMScheduleDownload;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

// Generates the label list for label based download.
public class DownloadLabelViewController extends TxnViewController {

  private static Logger logger = Logger.getLogger(DownloadLabelViewController.class.getName());

  public String processPreRendering (ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
    setAttributesIntheContext (viewCtx, request);
    return super.processPreRendering(viewCtx, request, response, viewUrl);
  }
  
  public void setAttributesIntheContext (ViewContext viewCtx, HttpServletRequest request)
    throws Exception {
      // Persistence is fetched first but is used only in the single-device branch.
      Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
      //Returns the display tab information.
        String displayTab = (String) request.getAttribute("DOWNLOADDISPLAYTAB");
        logger.log(Level.FINEST,"Download display view  is  {0}." ,displayTab);
        // RESOURCEID values become Longs. With none selected, neither branch runs, no attributes
        // are set and an empty list is logged.
        List resourceids = getAsList (request.getParameterValues("RESOURCEID"));
        logger.log(Level.FINEST,"Size of the input : {0}." ,new Integer(resourceids.size()));
        List labelList = new ArrayList();
        // If only one resourceid is selected Obtaining all the label which are associated with the resource Id.
        if (resourceids.size() == 1) {
          // The query joins each label through its version labels and resource config files to
          // Resources, restricted to this one resource.
          SelectQuery sq_label = getSelectQueryForAllLabels(resourceids.get(0));
          DataObject dobj = persistence.get(sq_label);
          // Only NCMLabel rows are read, since the query selects NCMLabel columns alone. Each row
          // adds its LABEL_NAME in the DataObject's iteration order.
          Iterator itr = dobj.getRows("NCMLabel");
          while (itr.hasNext()){
            Row ncmlabel = (Row) itr.next();
            labelList.add(ncmlabel.get("LABEL_NAME"));
          }
          // An empty message is set here, so DOWNLOADLABELMESSAGE is present in both branches.
          String message="";
          request.setAttribute("DOWNLOADLABELMESSAGE", message);
          request.setAttribute("DOWNLOADLABELDATA", labelList);
          // Unsupported operations are looked up only for a single device; the multi-device branch
          // sets an empty list instead.
          List notallowed_dwd_opr = DeviceMgmtUtils.getInstance().getNotSupportedBasicUploadOperations((Long)resourceids.get(0));
          request.setAttribute("NOT_SUPPORTED_DOWNLOAD_OPERATIONS", notallowed_dwd_opr);
        } 
        // if more than one resource Id is select. then the common labels present across the selected devices.
        else if (resourceids.size() > 1) {
          // Only labels carried by every selected device are kept; see getCommonLabelsList for the
          // counting.
          labelList = getCommonLabelsList(resourceids);
          String message = "The list contains the common  labels present across the selected devices";
          request.setAttribute("DOWNLOADLABELDATA", labelList);
          request.setAttribute("DOWNLOADLABELMESSAGE", message);
     	  request.setAttribute ("NOT_SUPPORTED_DOWNLOAD_OPERATIONS", new ArrayList());
        }
      logger.log(Level.FINEST,"Resultant Label List : {0}", labelList);
  }

  /**
   * Builds the common labels by counting. The grouped query returns one row per distinct label and
   * resource pair, and a label is kept when its count equals the number of selected ids. For
   * example, ids [10, 20] with label A on both and B only on 10 give A:2 and B:1, so only A is
   * returned. A repeated id such as [10, 10] matches at most one row per label, so no count
   * reaches 2 and the list is empty.
   */
  private List getCommonLabelsList(List resourceids) throws Exception { 
    SelectQuery sq = getSelectQueryForCommonLabels(resourceids);
    HashMap map = new HashMap();

    RelationalAPI relapi = RelationalAPI.getInstance();
    Connection conn = null;
    DataSet ds = null;
    try {
      conn = relapi.getConnection();
      ds = relapi.executeQuery(sq, conn);
      while (ds.next()) {
        // Position 2 of each row is read as the label key; grouping ensures it is counted once per
        // resource.
        Object key = ds.getValue(2);
        if (map.containsKey(key)) {
          int count = ((Integer)map.get(key)).intValue() + 1;
          map.put(key, new Integer(count));
        }
        else {
          map.put(key, new Integer(1));
        }
      }
    }
    catch (Exception ex) {
      // On a query failure the error is logged and passed on to the caller.
      logger.log(Level.SEVERE,"Exception while executing select queries." , ex);
      throw ex;
    }
    finally {
      // Runs on success and on failure alike, releasing the data set before its connection.
      NCMServerUtil.closeDataSet(ds);
      NCMServerUtil.closeConnection(conn);
    }

    List labelList = new ArrayList();
    // HashMap iteration order is unspecified, so the returned labels have no defined order.
    Iterator itr = map.keySet().iterator();
    while (itr.hasNext()) {
      Object key = itr.next();
      int count = ((Integer)map.get(key)).intValue();
      if (count == resourceids.size()) {
        labelList.add(key);
      }
    }
    return labelList;
  }

  /**
   * Joins each resource config file to its versions and their labels, and keeps only rows for the
   * given resource ids. Grouping by label name and resource makes each pair appear once, however
   * many versions of a file share that label.
   */
  private SelectQuery getSelectQueryForCommonLabels (List residList) throws Exception{

    // The cast holds because getAsList fills the list with Longs only.
    Long[] resourceIDArray = (Long[])residList.toArray(new Long[residList.size()]);
    SelectQuery selectquery = new SelectQueryImpl(new Table ("NCMResourceConfigFile"));
    selectquery.addSelectColumn(new Column ("NCMResourceConfigFile", "RESOURCEID"));
    selectquery.addSelectColumn(new Column ("NCMLabel", "LABEL_NAME"));

    Join join = new Join("NCMResourceConfigFile", "NCMConfigFile", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
    selectquery.addJoin(join);
    join = new Join("NCMConfigFile", "NCMConfigFileVersion", new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
    selectquery.addJoin(join);
    join = new Join("NCMConfigFileVersion", "NCMConfigFileVersionLabel", new String[] {"VERSION_ID"}, new String[] {"VERSION_ID"}, Join.INNER_JOIN);
    selectquery.addJoin(join);
    join = new Join("NCMConfigFileVersionLabel", "NCMLabel", new String[] {"LABEL_ID"}, new String[] {"LABEL_ID"}, Join.INNER_JOIN);
    selectquery.addJoin(join);

    Criteria cri = new Criteria(new Column ("NCMResourceConfigFile", "RESOURCEID"), resourceIDArray, QueryConstants.IN);
    selectquery.setCriteria(cri);

    List list = new ArrayList();
    list.add(new Column("NCMLabel", "LABEL_NAME"));
    list.add(new Column("NCMResourceConfigFile", "RESOURCEID"));
    selectquery.setGroupByClause( new GroupByClause(list) );

    return selectquery;
  }

  /**
   * Selects full NCMLabel rows for one resource. It joins label, version label, config file,
   * NCMVersion, resource config file and Resources, then filters Resources.RESOURCEID for equality
   * with resID.
   */
  private SelectQuery getSelectQueryForAllLabels (Object resID) throws Exception{

   SelectQuery selectquery = new SelectQueryImpl(new Table("NCMLabel"));
   selectquery.addSelectColumn(new Column("NCMLabel", "*"));
 
   String[] labelColumns = {"LABEL_ID"};
   String[] fileColumns = {"FILE_ID"};
   String[] versionColumns = {"VERSION_ID"};
   String[] resourceColumns = {"RESOURCEID"};
 
   selectquery.addJoin(new Join("NCMLabel", "NCMConfigFileVersionLabel", labelColumns, labelColumns, Join.INNER_JOIN));
   selectquery.addJoin(new Join("NCMConfigFileVersionLabel", "NCMConfigFile", fileColumns, fileColumns, Join.INNER_JOIN));
   selectquery.addJoin(new Join("NCMConfigFileVersionLabel", "NCMVersion", versionColumns, versionColumns, Join.INNER_JOIN));
   selectquery.addJoin(new Join("NCMConfigFileVersionLabel", "NCMResourceConfigFile", fileColumns, fileColumns, Join.INNER_JOIN));
   selectquery.addJoin(new Join("NCMResourceConfigFile", "Resources", resourceColumns, resourceColumns, Join.INNER_JOIN));

   Criteria cri = new Criteria(new Column("Resources", "RESOURCEID"), resID, QueryConstants.EQUAL);
   selectquery.setCriteria(cri);

   return selectquery;
 }

  /**
   * Converts each value to a Long, keeping the order. It needs a non-null array of numeric
   * strings; otherwise it throws NullPointerException or NumberFormatException.
   */
  private List getAsList (String[] values) throws Exception {
    List list = new ArrayList();
    for (int i=0;i<values.length;i++){
      list.add(new Long(values[i]));
    }
    return list;
  }

  // Downloads the configuration stored under the selected label.
  public ActionForward processEventInTxn (ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
  {
    logger.log(Level.FINEST,"processEvent called in DownloadLabelViewController");
    // Each path below uses the label name exactly as it arrives on the request.
    String labelName = request.getParameter("LABEL_NAME");
    logger.log(Level.FINE,"Label Name is : "+labelName);
    DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();
    DeviceChooserUtil deviceChooserUtil= DeviceChooserUtil.getInstance();
    NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
    String loginName = ncmUserMgmtUtil.getLoginName(request);
    Long loginID = ncmUserMgmtUtil.getLoginID(request);
    DeviceMgmtUtils utils = DeviceMgmtUtils.getInstance();
    // In this controller the scheduling check and the time parsing come from
    // ScheduleDownloadClientUtil rather than from local methods.
    ScheduleDownloadClientUtil scheduleDownloadClientUtil = ScheduleDownloadClientUtil.getInstance();
    // A missing DEVICE_GROUP_ID and the string "null" both mean the RESOURCE_ID values are the
    // targets.
    String dg_id_str=request.getParameter("DEVICE_GROUP_ID");
    String[] resourceIds=request.getParameterValues("RESOURCE_ID");
    try{
      String msgKey=null;
      boolean isSuccessMsg=false;
      Long queryID=null;
      
      if(!ncmUserMgmtUtil.isDownloadAllowed(request)){
        msgKey="ncm.DownloadNotAllowed";
        isSuccessMsg=true;
        NCMClientUtil.addMsg(msgKey,false,request);
        logger.log(Level.FINEST,"User({0}) doesnot have download permission. UserID={1}",new Object[]{loginName,loginID});
        ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
        // Early return: no request, schedule or upload is attempted and no rollback is marked.
        return DynamicContentAreaAPI.closeView (contentViewCtx, request);
      }      
      if (ncmUserMgmtUtil.isDownloadNeedsApproval(request)) {
                msgKey="ncm.LabelDownloadRequestSuccess";
                isSuccessMsg=true;
                // The success message is queued before the request is created; if creation throws,
                // the catch queues its failure message after it.
                NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);

                if((dg_id_str!=null) && (!dg_id_str.equals("null"))){
                        // A group's existing select query id is reused. Otherwise a new select
                        // query is added over the resource ids.
                        queryID=deviceChooserUtil.getDeviceGroupSelectQueryID(new Long(dg_id_str));
                }
                else {
                        long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
                        queryID=downloadRequestUtil.addSelectQueryForResourceIds(resourceIdArr);
                }
                DataObject dobj = downloadRequestUtil.createLabelBasedDownloadRequest(labelName,queryID,loginID,request);
                logger.log(Level.FINEST,"Request has been placed for download. {0}",dobj);
      }
      else if (scheduleDownloadClientUtil.isScheduledDownload(request)) {
              // for Schedule Download
              msgKey="ncm.ScheduledLabelDownloadOperationSuccess";
              isSuccessMsg=true;
              NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
              long timeValue=scheduleDownloadClientUtil.getScheduledTime(request);
              String comment=request.getParameter("COMMENT");
              // The name is the scheduled time, an underscore and the current time; for example,
              // 1000 and 2500 give "1000_2500".
              String schName = timeValue+"_"+System.currentTimeMillis();
              NCMScheduleDownload inst = NCMScheduleDownload.getInstance();
              // The task input carries only the label name; the targets are passed to
              // createDownloadSchedule separately.
              DataObject taskInput = inst.getTaskInputForLabelBasedDownload(labelName);
              if((dg_id_str!=null) && (!dg_id_str.equals("null"))){
                      Long dg_id = new Long(dg_id_str);
                      inst.createDownloadSchedule(schName, comment, taskInput, dg_id,timeValue,loginID);
              }
              else {
                      long[] resourceIdArr = NCMClientUtil.getAsArr(resourceIds);
                      inst.createDownloadSchedule(schName, comment, taskInput, resourceIdArr,timeValue,loginID);
              }
      }
      else {
              // for Normal download, to the chosen group's devices, else to the RESOURCE_ID values
              List resIds = ((dg_id_str!=null) && (!dg_id_str.equals("null"))) ? deviceChooserUtil.getAssociatedResourceIdsForUser(new Long(dg_id_str),request) : getAsList(resourceIds);
              for(int k=0;k<resIds.size();k++) {
                      Long resourceId = (Long) resIds.get(k);
                      // Devices are uploaded one by one in list order. An exception from any
                      // device stops the rest and is handled by the catch, which marks rollback.
                      utils.uploadConfigByLabel(resourceId,loginName,labelName,loginName,false);
              }
      }

    }
    catch(Exception e){
      logger.log(Level.SEVERE,"Exception encountered while downloading config",e);
      // This fallback key is used only when no specific error key is found for the exception;
      // removeSuccessWithFailure then derives the key to show from it.
      String  msgKey="ncm.LabelBasedDownloadSuccess";
      boolean isSuccessMsg=false;
      // Obtains the error key based on the exception
      String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure (e);
      if(errorKey!=null){
      msgKey= errorKey; 
      }                       
      else {
      msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
      }
      NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
      // Marked after the failure message is queued; the view is then closed as on success.
      NCMClientUtil.markTransactionForRollback();
      
    }
    // Common exit for success and for handled failure: closes the current DEFAULTCONTENTAREA view
    // and returns its forward.
    ViewContext contentViewCtx = DynamicContentAreaAPI.getViewCtxForCurrentContent(request,"DEFAULTCONTENTAREA");
    return DynamicContentAreaAPI.closeView (contentViewCtx, request);
  }
}
