/*
 * Rewrites each report table cell after the default rendering, choosing what to do by the column's
 * alias and editing the rendered attribute map that the table then draws. Most branches replace
 * the "VALUE" entry with localized text or with HTML built from the row's associated properties,
 * the request's context path and change counts fetched through ReportUtil. Status columns instead
 * swap "VALUE" for an "ICON" path and an "ICONTITLE" tooltip, unless the request asks for CSV
 * output. The version column queries persistence for the file's latest version and its labels to
 * pick a marker image, and a local escaping helper protects device text placed into trend HTML.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Overrides only cell rendering and declares no fields, so a single instance keeps no state
 * between cells.
 */
public class ReportTransformer extends DefaultTransformer
{
	/**
	 * Replaces the five HTML-special characters with entities and copies everything else
	 * unchanged. For example, a<b becomes a&lt;b. Null input returns null.
	 */
	private static String escapeHtml(String text)
	{
		if(text == null)
		{
			return null;
		}
		// Starts at the input length; each escaped character makes the output longer, and the
		// builder grows as needed.
		StringBuilder sb = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void renderCell(TransformerContext context) throws Exception 
	{	
		// Runs first so that columnProperties already holds the default-rendered "VALUE", which
		// several branches below parse or prefix.
		super.renderCell(context);
		HashMap columnProperties  	= context.getRenderedAttributes();
		ViewContext viewCtx 		= context.getViewContext();
		HttpServletRequest request	= viewCtx.getRequest();
		Long resourceId 			= (Long)context.getAssociatedPropertyValue("RESOURCEID");
		Long versionId 				= (Long)context.getAssociatedPropertyValue("VERSION_ID");
		String comments 			= (String)context.getAssociatedPropertyValue("COMMENTS");		
		String approved_by 			= (String)context.getAssociatedPropertyValue("APPROVED_BY");
		// For example, COMMENTS "reload" and APPROVED_BY "admin" are joined with a dash between
		// them; when COMMENTS is null, only the approver is kept.
		comments = (comments == null)?"":(comments+"	-	");
		comments += approved_by;
		ReportUtil reportUtil = ReportUtil.getInstance();
		// The alias picks exactly one branch of the chain below; an alias that matches none keeps
		// the default rendering untouched.
		String columnAlias= (String)context.getColumnConfigRow().get("COLUMNALIAS");
		if(columnAlias.equals("CHANGES_COUNT"))
		{
			// The time condition is taken as the right side of the request's combined criteria,
			// and it bounds both counts.
			Criteria totalCriteria = reportUtil.getCriteriaFromRequest(null,viewCtx);
			Criteria timeCriteria = totalCriteria.getRightCriteria();
			// The last argument is 0 for the authorized count and 1 for the unauthorized count,
			// matching the value 1 that the CHANGE_TYPE branch treats as unauthorized.
			long authChangeCnt = reportUtil.getDeviceConfigChangesCount(resourceId, timeCriteria,0);
			long unAuthChangeCnt = reportUtil.getDeviceConfigChangesCount(resourceId, timeCriteria,1);
			
			String deviceType = "Device Type : " +(String)context.getAssociatedPropertyValue("PERSONALITYNAME");
			String authImage ="<td title='Authorized Configuraiton Changes' style='padding:0px 0px 0px 2px;'><img src='"+request.getContextPath()+"/images/authorized_change_ico.gif'></td>";
			String unauthImage ="<td title='Unauthorized Configuraiton Changes' style='padding:0px 0px 0px 2px;'><img src='"+request.getContextPath()+"/images/unauthorized_change_ico.gif'></td>";
			String model = "Model : " +(String)context.getAssociatedPropertyValue("MODEL");
			String changeCount = "<table class='trend_details'><tr>"+authImage+"<td width='110px'><b>"+I18N.getMsg("ncm.ReportTransformer.Authorized")+String.valueOf(authChangeCnt)+"  </b></td> " + unauthImage +"<td><b>"+I18N.getMsg("ncm.ReportTransformer.Unauthorized")+String.valueOf(unAuthChangeCnt)+"</b></td></tr></table>";

			// The whole two-icon count table becomes the cell's value, wrapped in a span.
			columnProperties.put("VALUE", "<span>"+changeCount+"</span>");
		}
		else  if(columnAlias.equals("CHANGE_TREND_COUNT"))
		{
			String selectedDate = request.getParameter("SELECTED_DATE");
			
			Criteria totalCriteria = reportUtil.getCriteriaFromRequest(null,viewCtx);
			Criteria timeCriteria = totalCriteria.getRightCriteria();
			// This expects the time criteria to be a pair, with the start timestamp on its left
			// and the end timestamp on its right.
			Criteria startTimeCri = timeCriteria.getLeftCriteria();
			Criteria endTimeCri = timeCriteria.getRightCriteria();
			long startTime = ((Timestamp)startTimeCri.getValue()).getTime();
			long endTime = ((Timestamp)endTimeCri.getValue()).getTime();

			// A start of 1000 ms and an end of 5000 ms give the string "1000,5000".
			String timeDuration = String.valueOf(startTime)+","+String.valueOf(endTime);
			
			// The rebuilt criteria come from the range string plus the selected date, and they
			// replace the request's range for both counts below.
			timeCriteria = reportUtil.constructTimeCriteria(timeDuration,selectedDate);
			
			long authChangeCnt = reportUtil.getDeviceConfigChangesCount(resourceId, timeCriteria,0);
			long unAuthChangeCnt = reportUtil.getDeviceConfigChangesCount(resourceId, timeCriteria,1);
			
			// Device type and model come from row data and are embedded in HTML, so they are
			// escaped first.
			String deviceType = "Device Type : " +escapeHtml((String)context.getAssociatedPropertyValue("PERSONALITYNAME"));
			String authImage ="<td title='Authorized Configuraiton Changes' style='padding:0px 0px 0px 2px;'><img src='"+request.getContextPath()+"/images/authorized_change_ico.gif'></td>";
			String unauthImage ="<td title='Unauthorized Configuraiton Changes' style='padding:0px 0px 0px 2px;'><img src='"+request.getContextPath()+"/images/unauthorized_change_ico.gif'></td>";
			String model = "Model : " +escapeHtml((String)context.getAssociatedPropertyValue("MODEL"));
			String changeCount = "<table><tr><td><b>Changes Count : </b></td>"+authImage+"<td><b>"+String.valueOf(authChangeCnt)+"  </b></td> " + unauthImage +"<td><b>"+String.valueOf(unAuthChangeCnt)+"</b></td></tr></table>";
			// Lays out one right-aligned row of three cells: device type, model, then the nested
			// count table.
			String value = "<table align='right' class='trend_details'><tr><td width='200px;' nowrap>"+deviceType+"</td><td width='170px;'>&nbsp;"+model+"</td><td width='200px;' nowrap><b>"+changeCount+"</b></td></tr></table>";
			
			columnProperties.put("VALUE", value);
			
		}
		else if(columnAlias.equals("VERSION_NO"))
		{
			String viewName = context.getViewContext().getModel().getViewName();	
			
			Persistence persistence   = NCMLookupUtil.getInstance().getPersistence();
		  	SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
		  	
		  	// Loads the details for this single version id; the result is read for its
		  	// max-version, version and label rows.
		  	DataObject dobj = selectQueryUtils.getConfigFileDetails(new Long[]{versionId});			
		  	Row maxVersionRow = dobj.getFirstRow("NCMConfigFileMaxVersion");
		  	Row versionRow	= dobj.getFirstRow("NCMVersion");		  	
	    	Long maxVersion 	= (Long)maxVersionRow.get("MAX_VERSION_ID");
	    	Long viewVersion 	= (Long)versionRow.get("VERSION_ID");
	    	
	    	// A version counts as current when its id equals the file's maximum version id.
	    	boolean isCurrentVersion = viewVersion.equals(maxVersion)?true:false;
	    	String image = "";
	    	if(isCurrentVersion)
	    	{
	    		 image = "<img src='"+request.getContextPath()+"/themes/ocean_blue/images/current_version.gif'>";
	    	}	    	
	    		// A BASELINE label replaces any current-version image, because it is assigned
	    		// after that image, so baseline takes precedence.
	    		Iterator it = dobj.getRows("NCMLabel");
	    		while(it.hasNext())
	    		{

	    			Row label = (Row)it.next();
	    			String labelName  = (String)label.get("LABEL_NAME");
	    			if(labelName != null && labelName.equals("BASELINE"))
	    			{	    		
	    				image = "<img src='"+request.getContextPath()+"/themes/ocean_blue/images/baseline_version.gif'>";
	    			}
	    				
	    		}	    	
	    	// Only these two views get the image and the localized "Version" prefix; other views
	    	// keep the default value.
	    	if(viewName.equals("NCMConfigview") || viewName.equals("NCMConfigView_DG_View"))
	    	{
	    		String versionNo = (String)columnProperties.get("VALUE");
	    		// A default value of "3" becomes the localized word for version, two spaces, then
	    		// "3".
	    		String value = I18N.getMsg("jsp.commonstr.Version") + "  " + versionNo;
	    		columnProperties.put("VALUE", image+value);
	    	}	    	
  		}
		else if(columnAlias.equals("CHANGE_TYPE"))
		{
			String viewName = context.getViewContext().getModel().getViewName();
			// The default value is parsed as an integer; 1 means unauthorized and any other number
			// means authorized.
			int changeType 	= new Integer((String)columnProperties.get("VALUE"));
			String image 	=  "<img src='"+request.getContextPath()+"/images/authorized_change_ico.gif' style='padding-right:2px;' title='Authorized Configuraiton Changes'>";
			String value 	= I18N.getMsg("jsp.commonstr.Authorized");
			// In this view the cell shows Yes for authorized and No for unauthorized, and the word
			// itself is used as the message key.
			if(viewName.equals("ConfigChangeTrend_ChangedDevicesView"))
			{
				value	= "Yes";
				if(changeType == 1)
				{
					 value = "No";
				}
				 columnProperties.put("VALUE", I18N.getMsg(value));
			}
			else
			{
			 	if(changeType == 1)
		    	{
			 		image =  "<img src='"+request.getContextPath()+"/images/unauthorized_change_ico.gif' style='padding-right:2px;' title='Unauthorized Configuraiton Changes'>";
			 		value = I18N.getMsg("jsp.commonstr.Unauthorized");
		    	}
		    	else
		    	{
		    		image =  "<img src='"+request.getContextPath()+"/images/authorized_change_ico.gif' style='padding-right:2px;' title='Authorized Configuraiton Changes'>";
		    		value = I18N.getMsg("jsp.commonstr.Authorized");
		    	}
				 // Row index plus a random fraction keeps span ids distinct when several rows on
				 // one page each target their own span.
				 String spanid = "comments_span"+context.getRowIndex()+Math.random();
				 // The inline script passes the label, the JS-escaped comment and approver text,
				 // and the span id to the page's mouse-over message function.
				 StringBuffer valueBuffer = new StringBuffer("<span id='"+spanid+"'></span><script>showMessageOnTextMouseOver('"+value+"','"+JSUtil.getEscapedString(comments)+"','"+spanid+"','null',document);</script>");			 
				 value =  valueBuffer.toString();
 				 columnProperties.put("VALUE",image+ value);
			}
		}
		else if(columnAlias.equals("CHANGED_BY"))
    	{
			String changedBy = (String)columnProperties.get("VALUE");
			// Only the literal "Not Available" is localized; every other name is left as rendered.
			if(changedBy.equals("Not Available"))
				 columnProperties.put("VALUE", I18N.getMsg("jsp.commonstr.NotAvailable"));
    	}
		else if(columnAlias.equals("FILE_TYPE"))
    	{
			String fileType = (String)columnProperties.get("VALUE");
			// Any file type other than "Startup" is shown as Running.
			String value = "jsp.commonstr.Running";
			if(fileType.equals("Startup"))
			{
				value = "jsp.commonstr.StartUp";
			}
			columnProperties.put("VALUE", I18N.getMsg(value));
    	}
		else if(columnAlias.equals("LASTBACKUPOPERATIONTIME"))
    	{
			// The default value is parsed as a long; -1 marks a device that was never backed up,
			// and any other value is formatted as the last backup time.
			long timeStamp = new Long((String)columnProperties.get("VALUE"));
			String value = (timeStamp==-1)?I18N.getMsg("ncm.client.report.Devicenotbackedup"):(I18N.getMsg("jsp.commonstr.LastBackupAt")+" "+NCMClientUtil.getInstance().getFormatedDateString(timeStamp));
			columnProperties.put("VALUE", value);
    	}
		else if(columnAlias.equals("ISCONFLICT_RTAB"))
		{
			Boolean status =(Boolean )context.getAssociatedPropertyValue("ISCONFLICT_RTAB");
			// A CSV request (case-insensitive) gets plain text in VALUE and returns early; any
			// other request falls through to the icon form.
			String reportTypeParam = request.getParameter("REPORT_TYPE");			
			if(reportTypeParam != null && reportTypeParam.equalsIgnoreCase("CSV"))
			{
				if(status == null)
				{
					columnProperties.put("VALUE",I18N.getMsg("ncm.ReportTransformer.Data_Not_Available"));
					return;
				}
				String value = status?I18N.getMsg("jsp.commonstr.Conflict"):I18N.getMsg("jsp.commonstr.No_Conflict");
				columnProperties.put("VALUE",value);
				return ;
			}
			// With no status, the no-config icon and the data-not-available tooltip are used.
			String value = "/images/no_config_ico.gif";
			String tooltip = I18N.getMsg("ncm.ReportTransformer.Data_Not_Available");
			if(status != null)
			{
				value = "/images/";
				value += (status?"conflict_ico.gif":"no_conflict_ico.gif");
				tooltip =(status)?I18N.getMsg("jsp.commonstr.Conflict"): I18N.getMsg("jsp.commonstr.No_Conflict");
			}
			columnProperties.put("ICON", value);
			// VALUE is removed, so ICON and ICONTITLE alone describe the cell.
			columnProperties.remove("VALUE");
			columnProperties.put("ICONTITLE", tooltip);
		}
		else if(columnAlias.equals("COMPLIANCE_STATUS_RTAB"))
		{
			String status =(String)context.getAssociatedPropertyValue("COMPLIANCE_STATUS_RTAB");
			String reportTypeParam = request.getParameter("REPORT_TYPE");			
			if(reportTypeParam != null && reportTypeParam.equalsIgnoreCase("CSV"))
			{
				if(status == null)
				{
					columnProperties.put("VALUE",I18N.getMsg("ncm.ReportTransformer.Data_Not_Available"));
					return ;
				}
				// Any status other than "Compliant", including an unexpected one, is reported as a
				// violation.
				String value = status.equals("Compliant")?I18N.getMsg("jsp.commonstr.Compliant"):I18N.getMsg("jsp.commonstr.Violation");
				columnProperties.put("VALUE",value);
				return ;
			}
			String value = "/images/policy_DNA.gif";
			String tooltip = I18N.getMsg("ncm.ReportTransformer.Data_Not_Available");
			if(status != null)
			{
				value = "/images/";
				value += (status.equals("Compliant")?"policy_compliant.gif":"policy_violation.gif");
				tooltip =(status.equals("Compliant"))?I18N.getMsg("jsp.commonstr.Compliant"): I18N.getMsg("jsp.commonstr.Violation");
			}
			columnProperties.put("ICON", value);
			columnProperties.remove("VALUE");
			columnProperties.put("ICONTITLE", tooltip);
		}
		else if(columnAlias.equals("SYSLOG_STATE_RTAB"))
		{
			String status =(String)context.getAssociatedPropertyValue("SYSLOG_STATE_RTAB");
			String reportTypeParam = request.getParameter("REPORT_TYPE");
			if(reportTypeParam != null && reportTypeParam.equalsIgnoreCase("CSV"))
			{
				// For CSV with a non-null status, the method returns without changing the default
				// value.
				if(status == null)
				{
					columnProperties.put("VALUE",I18N.getMsg("ncm.ReportTransformer.Data_Not_Available"));
				}
				return ;
			}
			String value = "/images/no_data_ico.gif";
			String tooltip = I18N.getMsg("ncm.ReportTransformer.Data_Not_Available");
			if(status != null)
			{
				value = "/images/";
				// Only "Enabled" gets the success icon; any other non-null state gets the failed
				// icon.
				value += (status.equals("Enabled")?"success_ico.gif":"failed_ico.gif");
				tooltip =(status.equals("Enabled"))?I18N.getMsg("jsp.commonstr.Enabled"): I18N.getMsg("jsp.commonstr.Disabled");
			}
			columnProperties.put("ICON", value);
			columnProperties.remove("VALUE");
			columnProperties.put("ICONTITLE", tooltip);
		}
		else if(columnAlias.equals("CREDENTIAL_VALIDITY_RTAB"))
		{
			// Boolean.TRUE.equals treats null as false, so this column has no data-not-available
			// case and a missing value shows as not supplied.
			boolean status = Boolean.TRUE.equals(context.getAssociatedPropertyValue("CREDENTIAL_VALIDITY_RTAB"));
			String reportTypeParam = request.getParameter("REPORT_TYPE");
			if(reportTypeParam != null && reportTypeParam.equalsIgnoreCase("CSV"))
			{
				String value = status?I18N.getMsg("ncm.ReportTransformer.Credentials_Supplied"):I18N.getMsg("ncm.ReportTransformer.Credentials_Not_Supplied");
				columnProperties.put("VALUE",value);
				return ;
			}
			String value = "/images/";
			value += (status?"ready_ico.gif":"notready_ico.gif");
			String tooltip =(status)?I18N.getMsg("ncm.ReportTransformer.Credentials_Supplied"): I18N.getMsg("ncm.ReportTransformer.Credentials_Not_Supplied");
			columnProperties.put("ICON", value);
			columnProperties.remove("VALUE");
			columnProperties.put("ICONTITLE", tooltip);
		}
		else if(columnAlias.equals("PROTOCOL_USED_RTAB"))
		{
			String protocol =(String)context.getAssociatedPropertyValue("PROTOCOL_USED_RTAB");
			// A missing protocol is shown as the credentials-not-supplied message; otherwise the
			// raw protocol text is used.
			protocol = (protocol == null)?I18N.getMsg("ncm.ReportTransformer.Credentials_Not_Supplied"):protocol;
			columnProperties.put("VALUE", protocol);
		}
			
	}

}
