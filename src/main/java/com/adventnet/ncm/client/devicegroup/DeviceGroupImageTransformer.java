/*
 * Renders the cells of a device group table. Group names get an escaped, localized value and
 * tooltip, plus a public icon for global groups. The two status columns become red, yellow and
 * green bar charts, and the action column becomes edit and switch port mapper links. renderCell
 * picks a branch by column alias and overwrites entries in the rendered attribute map. For the
 * status columns, it first resolves the group's select query to the resource IDs the analyzed
 * login may see, then passes that list to getConfigConflictDevicesData or getComplianceData, which
 * count devices per state and turn the counts into percentage widths.
 */
package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.report.ReportUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * DeviceGroupImageTransformer transforms devicegroup icon, 
 * configuration status, compliance status, actions based on the logged in user.
 */

public class DeviceGroupImageTransformer extends DefaultTransformer {
    private static Logger logger = Logger.getLogger(DeviceGroupImageTransformer.class.getName());

    /**
     * The default rendering runs first, so the attribute map read below holds what it produced
     * (VALUE, LINK, ICON); only the four aliases handled here replace those entries, and any other
     * alias keeps the default cell.
     */
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);

        TableTransformerContext tableContext = (TableTransformerContext) context;
        // Boolean.parseBoolean returns false when the property is unset, so the flag is false
        // unless the property is exactly "true" ignoring case.
        boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
        
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // dgID is only used to build the action links, and queryId is only used to resolve the
        // devices behind the two status columns.
        Long dgID = (Long)tableContext.getAssociatedPropertyValue("DEVICE_GROUP_ID");        
        Long queryId = (Long)tableContext.getAssociatedPropertyValue("SELECTQUERYID");        
        String value = (String) columnProperties.get("VALUE");
        
        ViewContext viewCtx = context.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        
        String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
        
        if(columnAlias.equals("DEVICE_GROUP_NAME")){
            String desc = (String) tableContext.getAssociatedPropertyValue("DESCRIPTION");
            // The description is escaped before its message lookup, while the name below is looked
            // up first and escaped afterwards.
            desc = WebClientUtil.getEscapedString(desc);
            boolean isGlobalGroup = (Boolean) tableContext.getAssociatedPropertyValue("GLOBAL_GROUP");
            if(isGlobalGroup) {
                columnProperties.put("ICON", "/images/device_group_public_ico.gif");
            }
                String dg_name = (String) tableContext.getAssociatedPropertyValue("DEVICE_GROUP_NAME");
                columnProperties.put("VALUE", WebClientUtil.getEscapedString(I18N.getMsg(dg_name)));
                String desc_display = I18N.getMsg(desc);
                columnProperties.put("TOOLTIPVALUE", desc_display);
        } else if(columnAlias.equals("DUMMY_CONFLICT_STATUS")){
            String link = (String) columnProperties.get("LINK");
            Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request); 
            // Narrows the devices selected by the group's query to those the analyzed login is
            // allowed to see; the status bar is computed over this list only.
            List resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsUsingSQForUser(queryId, loginID);
            
            //Invoking the method to obtain the table data html
            String tableData = getConfigConflictDevicesData(resourceIdList,request);
            // With devices present, the bar is wrapped in an anchor running the column's LINK
            // script; with none, the LINK attribute is removed so the "no device" message is not
            // clickable.
            if(resourceIdList.size() > 0) {
                value = "<a onClick=\"" + link + "\">" + tableData + "</a>";
            } else {
                value = tableData;
                columnProperties.remove("LINK");
            }
            columnProperties.put("VALUE", value);
        } else if(columnAlias.equals("DUMMY_COMPLIANCE_STATUS")){

            String link = (String) columnProperties.get("LINK");
            Long loginID = NCMUserMgmtUtil.getInstance().getAnalyzedLoginID(request); 
            // Same resolution as the conflict column, so both bars describe the same device set
            // for a given user.
            List resourceIdList = DeviceChooserUtil.getInstance().getAssociatedResourceIdsUsingSQForUser(queryId, loginID);
            
            //Invoking the method to obtain the table data html
            String tableData = getComplianceData(resourceIdList,request);
            if(resourceIdList.size() > 0) {
            	value = "<a onClick=\"" + link + "\">" + tableData + "</a>";
            } else {
                value = tableData;
                columnProperties.remove("LINK");
            }
            columnProperties.put("VALUE", value);
        } else if(columnAlias.equals("DUMMY_ACTION")){
            // Both branches build the same edit link, which opens the edit view for this group ID
            // in a dialog.
            String editImage = isStandAlone ? "<a onClick=\"showURLInDialog('NCMDeviceGroupEditView.cc?IS_EDIT_VIEW=true&DEVICE_GROUP_ID="+dgID.toString()+"','title="+I18N.getMsg("ncm.vct.Edit_Device_Group")+",position=absolute,left=200,top=100,width=700');\"><img class='hand editimg' src='"+request.getContextPath()+"/images/edit_ico.gif' title='"+I18N.getMsg("ncm.vct.Edit_Device_Group")+"'></a>" : "<a onClick=\"showURLInDialog('NCMDeviceGroupEditView.cc?IS_EDIT_VIEW=true&DEVICE_GROUP_ID="+dgID.toString()+"','title="+I18N.getMsg("ncm.vct.Edit_Device_Group")+",position=absolute,left=200,top=100,width=700');\"><img class='hand editimg' src='"+request.getContextPath()+"/images/edit_ico.gif' title='"+I18N.getMsg("ncm.vct.Edit_Device_Group")+"'></a>";
            
            boolean isGlobalGroup = (Boolean) tableContext.getAssociatedPropertyValue("GLOBAL_GROUP");
            String dgName = (String) tableContext.getAssociatedPropertyValue("DEVICE_GROUP_NAME");
            
            // For a global group, the edit link is replaced by a disabled icon unless the user has
            // the Administrator role; even an Administrator gets the disabled icon for the group
            // named "All Devices Group". Non-global groups always keep the active link.
            if(isGlobalGroup && (!request.isUserInRole("Administrator") || dgName.equals("All Devices Group"))) {
                editImage = "<img class='editimg' src='"+request.getContextPath()+"/images/edit_disabled_ico.gif' title='"+I18N.getMsg("ncm.vct.Edit_Device_Group")+"'>";
            }
            
            String spmImage = "<a onClick=\"updateViewInCA('SPM_DG_DetailsView','SPM_DG_DetailsView',null,'DEFAULTCONTENTAREA',null,true,null,'DEVICE_GROUP_ID="+dgID.toString()+"');\"><img class='hand editimg' src='"+request.getContextPath()+"/images/spm_ico.gif' title='"+I18N.getMsg("ncm.vct.Switch_Port_Mapper")+"'></a>";
            // Under the IMS integration property, the switch port mapper link is dropped and only
            // the edit image remains.
            boolean isIntegratedInIMS = Boolean.parseBoolean(System.getProperty("mode.ncm.isIntegratedInIMS"));
            if (isIntegratedInIMS) {
        			spmImage = "";
            }
            String actionImage = editImage + spmImage;
            // ICON and LINK are removed so the cell shows only the action HTML and not the default
            // icon or click handler.
            columnProperties.remove("ICON");
            columnProperties.remove("LINK");
            columnProperties.put("VALUE", actionImage);
        }
    }
    
    /**
     * Counts devices in the list as conflicting, not backed up or unchanged, using one grouped
     * count query, and returns an HTML table whose cell widths are those counts as percentages.
     * Any exception is logged and the "no device" message is returned.
     */
    public String getConfigConflictDevicesData(List resourceIdList , HttpServletRequest request) throws Exception {
    Connection conn = null;
    DataSet ds = null;
    Criteria resCriteria = null;
    
    HashMap statusCount = new HashMap();
    String valueStr = "<img src='"+request.getContextPath()+"/images/information.gif' style='margin: 0px 5px 0px 2px;'><span class='operationstatus'>"+I18N.getMsg("ncm.devicegroup.DeviceGroupImageTransformer.No_device_available")+"</span>";
    try {
      RelationalAPI relapi = RelationalAPI.getInstance();
      conn = relapi.getConnection();
      long unchanged = 0 ;
      long conflict = 0;
      long notbackedup = 0;
      long resourceCount = resourceIdList.size();
      // An empty list skips the query and keeps the "no device" message; this also keeps
      // resourceCount from being a zero divisor below.
      if(resourceCount > 0){
          resCriteria = new Criteria(new Column("Resources", "RESOURCEID"), (Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]), QueryConstants.IN);
          SelectQuery sq = ReportUtil.getInstance().getConfigurationConflictCountSQ(resCriteria);
          ds = relapi.executeQuery(sq,conn);
          boolean isEmpty = true;
          // Each result row carries a conflict flag in column 2 and a device count in column 1. A
          // null flag means not backed up, true means conflict and false means unchanged; a later
          // row with the same flag overwrites the earlier count.
          while (ds.next()) {
            Object isConflict = ds.getValue(2);
            isEmpty = false;
            if (isConflict == null) {
              notbackedup = ((Integer)ds.getValue(1)).intValue();
            } else if ((Boolean)isConflict) {
              conflict = ((Integer)ds.getValue(1)).intValue();
            }else if (!(Boolean)isConflict){
              unchanged = ((Integer)ds.getValue(1)).intValue();
            }
          }
          
          // When the query returns no rows, every device in the list is treated as not backed up.
          if (isEmpty)
          {
            notbackedup = resourceCount;
          }
          logger.log(Level.FINEST, "ConfigurationConflict : Unchanged={0} Conflict={1} NotBackedUp={2}", new Object[] { new Long(unchanged), new Long(conflict), new Long(notbackedup) });          
          // Integer division truncates: with 7 devices, 3 in conflict, 2 not backed up and 2
          // unchanged, the widths are 42, 28 and 28 percent, leaving 2 percent for the trailing
          // filler cell.
          long conflictPer = conflict * 100/resourceCount;
          long notbackedupPer = notbackedup * 100/resourceCount; 
          long unchangedPer = unchanged * 100/resourceCount;
          valueStr = "<div class=\"dbborder\"><table style='cursor:pointer;' title=\"Conflict Devices : "+conflict+" , Not Backed up Devices : "+notbackedup+" , No Conflict Devices : "+unchanged+"\" valign=\"bottom\" cellspacing=\"0\" align=\"center\" width=\"190\">";
          // A segment is emitted only for a non-zero count, so a state with no devices takes no
          // width in the bar.
          valueStr = valueStr + (conflict != 0 ? "<tr><td background='"+request.getContextPath()+"/images/red-bg.gif' height='17' width='"+conflictPer+"%'></td>" : "");
          valueStr = valueStr + (notbackedup != 0 ? "<td background='"+request.getContextPath()+"/images/yellow-bg.gif' height=\"17\" width=\""+notbackedupPer+"%\"></td>" : "");
          valueStr = valueStr + (unchanged != 0 ? "<td background='"+request.getContextPath()+"/images/green-bg.gif' height=\"17\" width=\""+unchangedPer+"%\"></td>" : "");          
          valueStr = valueStr + "<td width=\"*\"></td></tr></table></div>";          
      }
      
    }
    catch (Exception e) {
      // valueStr is returned as it stood when the failure happened; the finally block still closes
      // the data set and connection.
      logger.log(Level.SEVERE, "Exception while executing Config Conflict select query", e);
      return valueStr;
    } finally{
        NCMServerUtil.closeDataSet(ds);
        NCMServerUtil.closeConnection(conn);
    }
    return valueStr;
  }
    
    /**
     * Counts compliant, violating and no-data devices in the list with a single persistence read
     * and renders the same three-colour bar as the conflict column, with shorter cells. An empty
     * list returns the "no device" message without querying.
     */
    public String getComplianceData(List resourceIdList , HttpServletRequest request) throws Exception {
        String valueStr = "<img src='"+request.getContextPath()+"/images/information.gif' style='margin: 0px 5px 0px 2px;'><span class='operationstatus'>"+I18N.getMsg("ncm.devicegroup.DeviceGroupImageTransformer.No_device_available")+"</span>";
        long resourceCount = resourceIdList.size();
        if(resourceCount > 0){
	        long violation = 0;
	        long nodata = 0 ;
	        long compliant = 0;	        
	        Criteria resCriteria;	        
	        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
			sq.addSelectColumn(new Column("NCMResourcesInfo","*"));
			sq.addSelectColumn(new Column("NCMResourceCompStatus","*"));
			
			// A left join keeps resources that have no compliance status row; those are counted as
			// having no data.
			Join join = new Join("NCMResourcesInfo","NCMResourceCompStatus",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.LEFT_JOIN);
			sq.addJoin(join);
	        resCriteria = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), (Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]), QueryConstants.IN);
	        sq.setCriteria(resCriteria);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		    DataObject dObj = persistence.get(sq);
		    Iterator itr = dObj.getRows("NCMResourcesInfo");
		    Row resInfoRow = null;
		    Row resCompStatusRow = null;
		    String compStatus = null;
		    while(itr.hasNext()){
		      resInfoRow = (Row)itr.next();
		      // Returns the NCMResourceCompStatus row joined to this resource row, or null when
		      // the join found none.
		      resCompStatusRow = dObj.getRow("NCMResourceCompStatus",resInfoRow);
		      if (resCompStatusRow != null){
		        compStatus = (String)resCompStatusRow.get("COMPLIANCE_STATUS");
		        // Only the exact status "Compliant" counts as compliant; every other status value
		        // counts as a violation.
		        if(compStatus.equals("Compliant")){
		          compliant++;
		        }else{
		          violation++;
		        }
		      }else {
		        nodata++;
		      }
			}
		    
		    logger.finest("Total Device Count : "+resourceCount+" Compliant : "+compliant+" Violation : "+violation);
		    
		     // Example: 4 devices with 1 violation, 1 without data and 2 compliant give widths of
		     // 25, 25 and 50 percent.
		     long violationPer = violation * 100/resourceCount;
		     long nodataPer = nodata * 100/resourceCount; 
		     long compliantPer = compliant * 100/resourceCount;
		     
		     valueStr = "<div class=\"dbborder\"><table title=\"Devices with Violation: "+violation+" , Data Not Available Devices : "+nodata+" , Compliant Devices : "+compliant+"\" valign=\"bottom\" cellspacing=\"0\" align=\"center\" width=\"190\">";
		     valueStr = valueStr + (violation != 0 ? "<tr><td background='"+request.getContextPath()+"/images/red-bg.gif' height=\"12\" width=\""+violationPer+"%\"></td>" : "");
		     valueStr = valueStr + (nodata != 0 ? "<td background='"+request.getContextPath()+"/images/yellow-bg.gif' height='12' width='"+nodataPer+"%'></td>" : "");
		     valueStr = valueStr + (compliant != 0 ? "<td background='"+request.getContextPath()+"/images/green-bg.gif' height=\"12\" width=\""+compliantPer+"%\"></td>" : "");          
		     valueStr = valueStr + "<td width=\"*\"></td></tr></table></div>";  
        }
	    return valueStr;
    }
    
}
