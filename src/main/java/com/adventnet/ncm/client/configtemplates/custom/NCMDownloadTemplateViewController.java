/*
 * Prepares and handles a page that pushes a stored configuration template to devices. Before
 * rendering, processPreRendering loads the template row by TEMPLATE_ID and puts its text, backup
 * flag, any matching file under server.home/Templates and its distinct %name% variables into
 * request attributes. On submit, processEventInTxn stops demo users and users without download
 * permission, then gathers target resource IDs from remediation parameters, a device group or a
 * device query. When approval is not needed it status-checks those devices. It then substitutes
 * the posted variable values and either files a download request or runs the template directly.
 * getTitle chooses the page title from the stored template type.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
* This class checks user permission for uploading a new template to
* a network elemet and does upload the file.
*
*
*/

public class NCMDownloadTemplateViewController extends TxnViewController
{
    private static Logger logger=Logger.getLogger(NCMDownloadTemplateViewController.class.getName());

    /**
     * TEMPLATE_ID must be an integer string, because new Integer throws NumberFormatException when
     * it is missing or not numeric.
     */
    public String processPreRendering( ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl)throws Exception
    {
       String templateId = request.getParameter("TEMPLATE_ID");

       logger.log(Level.FINEST,"processPreRendering called in NCMDownloadTemplateViewController. Template Id : "+templateId);

       Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       Row templateRow = new Row("NCMTemplate");
       templateRow.set("TEMPLATE_ID",new Integer(templateId));

       DataObject dObj = persistence.get("NCMTemplate",templateRow);

       logger.log(Level.FINEST,"Custom Template Data Object : "+ dObj);
       templateRow= dObj.findRow(templateRow);
       String templateName= (String)templateRow.get("TEMPLATE_NAME");
       // The stored contents stream is read fully and decoded with the platform default charset,
       // so both the text shown and the variable scan below use that decoding.
       String contents = new String( (VersionUtils.getByteArrayFromStream((InputStream)templateRow.get("TEMPLATE_CONTENTS"))));

       request.setAttribute("BACKUPENABLED",templateRow.get("BACKUP_ENABLED"));
       request.setAttribute("TEMPLATE_DATA",templateRow);

       request.setAttribute("TEMPLATE_CONTENTS",contents);

       String FS=System.getProperty("file.separator");
       String serverHome = System.getProperty("server.home","..");
       // With server.home unset, the default ".." is made canonical against the process working
       // directory. FILE_LOCATION is set only when both the Templates directory and
       // <templateName>.txt exist.
       String fileLocn = new File(serverHome).getCanonicalPath() + FS + "Templates";
       File dir= new File(fileLocn);
       File templateFile= new File(fileLocn+File.separator+templateName+".txt");

       if (dir.exists() && templateFile.exists()){

	     request.setAttribute("FILE_LOCATION",templateFile.getCanonicalPath());
       }
       // Inserting Template Variable Names into a list
       ArrayList templateVariableList = new ArrayList();
       // Each pair of % signs marks one variable, and the percent signs are kept in the name. For
       // "set %A% to %B% and %A%", the pairs 4–6, 11–13 and 19–21 give "%A%", "%B%" and "%A%"
       // again, so the list is [%A%, %B%]. Any text between paired signs counts, including spaces.
       int startIndex = contents.indexOf("%");
       int endIndex = 0;
       while (startIndex != -1 )
       {
	  endIndex = contents.indexOf("%",startIndex+1);
	  if (endIndex == -1) // Unpaired '%' does not start a variable
	     break;
	  String var = contents.substring(startIndex,endIndex+1);

	  if (!templateVariableList.contains(var) ) // Ignore if already in list
	     templateVariableList.add(var);

	 // The search resumes after the closing %, so a closing sign never opens the next variable.
	 startIndex = contents.indexOf("%",endIndex+1);
       }
       logger.finest("Variable List is : "+templateVariableList);
       request.setAttribute("TEMPLATE_VAR_LIST",templateVariableList);
       
        HashMap devicechooserMap=new HashMap();
        devicechooserMap.put("IsDeviceGroupSelected",new Boolean(false));
        DeviceChooserUtil.getInstance().fillDeviceGroupChooserInfo(request,devicechooserMap);

       return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    /**
    * Handles action for upload template view page.
    */
    public ActionForward processEventInTxn ( ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
	// The demo check comes before any parameter is read, so demo users never reach the permission
	// or device logic.
	if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
	 NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
	 return(new ActionForward(WebViewAPI.getRootViewURL(request)));
	}
	ActionForward af= null;
	String execType = request.getParameter("EXEC_TYPE");
	boolean remediation = false;
	if(execType != null){
	    // A null EXEC_TYPE leaves remediation false. Any value starting with "REMEDIATION" takes
	    // resources from ASSIGNED_RESOURCES instead of the device chooser.
	    remediation = execType.startsWith("REMEDIATION");
	}
	String msgKey ="ncm.downloadTemplateSuccess";
	boolean isSuccessMsg = true;
	NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
	String loginName = ncmUserMgmtUtil.getLoginName(request);
	Long loginID= ncmUserMgmtUtil.getLoginID(request);
	String templateName = request.getParameter("TEMPLATE_NAME");
	String templateType = request.getParameter("TEMPLATE_TYPE");
	logger.finest("processEvent of NCMDownloadTemplateViewController for CustomTemplate :" +templateName);

	// Users without download permission get a message and go back to the root view before any
	// devices are resolved.
	if(!ncmUserMgmtUtil.isDownloadAllowed(request)) {
	msgKey = "ncm.DownloadNotAllowed";
	isSuccessMsg = true;
	NCMClientUtil.addMsg(msgKey, false, request);
	logger.log(Level.FINEST,"User({0}) doesnot have download permission. UserID={1}",new Object[]{loginName,loginID});
	return(new ActionForward(WebViewAPI.getRootViewURL(request)));
	}

	List resourceIds = null;
	boolean isExceptionThrown = false;
	boolean isDGEmpty = false;
	boolean isSNMP = false;
	DeviceChooserUtil deviceChooserUtil=DeviceChooserUtil.getInstance();
	boolean dg_selected=false;
	// If ASSIGNED_RESOURCES is missing, the list stays empty. Every later step casts list elements
	// to Long, so getAsList must produce Long values.
	if(remediation){
				resourceIds=new ArrayList();
				String[] resourceIdStr=request.getParameterValues("ASSIGNED_RESOURCES");
				if(resourceIdStr != null){
				resourceIds=NCMServerUtil.getAsList(resourceIdStr);
				}
			}
	else{	
	       dg_selected=deviceChooserUtil.isDeviceGroupSelected(request);
		if(dg_selected){
			logger.log(Level.FINEST,"Device Group Selected for Custom Template Upload");
			Long dg_id=deviceChooserUtil.getDeviceGroupId(request);
			resourceIds= deviceChooserUtil.getAssociatedResourceIdsForUser(dg_id,request);
		       // isDGEmpty records that the chosen group held no resources visible to this user.
		       // The later checks use it to pick the group-specific failure message.
		       isDGEmpty =(resourceIds.size()==0);
			logger.log(Level.FINEST,"Resources present in the DeviceGroup({0}) : {1}",new Object[]{dg_id,resourceIds});
		}
	       else{
			logger.log(Level.FINEST,"Specific devices are selected for Custom Template Upload");
			SelectQuery deviceQuery=deviceChooserUtil.getSelectQuery(request);
			// This relies on the chooser query's criteria having a right-hand criterion whose
			// value is a String array of resource IDs. Any other shape throws ClassCastException
			// or NullPointerException here.
			String[] resourceIdStr=(String[])deviceQuery.getCriteria().getRightCriteria().getValue();
			resourceIds=NCMServerUtil.getAsList(resourceIdStr);
			logger.log(Level.FINEST,"Selected devices are "+resourceIds);
		}

		}
	// This flag decides two things: whether the status check runs, and whether the later branch
	// files a request or executes directly.
	boolean downloadNeedsApproval =ncmUserMgmtUtil.isDownloadNeedsApproval(request);
	logger.log(Level.INFO,"This user need upload permission : User Name is "+loginName);

	// Only a single-device selection is checked for SNMP, and only for non-TFTP types. For
	// example, one device managed over SNMP empties the list and sets isSNMP. With two devices, no
	// check is made. A missing TEMPLATE_TYPE throws NullPointerException here.
	if (resourceIds.size()==1 && !templateType.equals("TFTP_FILE_TRANSFER_MODE")){

	String protocol = NCMAudit.getInstance().getMgmtProtocolName((Long)resourceIds.get(0));
	if (protocol != null && protocol.equals("SNMP")){

	 resourceIds.remove(0);
	 isSNMP=true;

	 }
       }


       // With approval needed, no status check runs. Only an empty device group or a lone SNMP
       // device stops the event at this point.
       if (downloadNeedsApproval){
	  if(dg_selected && isDGEmpty){
	     msgKey = "ncm.deviceGroupBulkOperationFailure";
	     NCMClientUtil.addMsg(msgKey, false, request);
	     return(new ActionForward(WebViewAPI.getRootViewURL(request)));
	  }
	  if(isSNMP && resourceIds.size() == 0){
	     msgKey = "ncm.SnmpNotSupported";
	     NCMClientUtil.addMsg(msgKey, false, request);
	     return(new ActionForward(WebViewAPI.getRootViewURL(request)));
	  }
       }
       else{

       try{

	    logger.log(Level.FINEST,"Custom Template, Performing Status Check for : {0}", resourceIds );
	    // The list is replaced by whatever performStatusCheck returns, and the later empty-list
	    // test and the execution both use that result.
	    resourceIds = DeviceMgmtUtils.getInstance().performStatusCheck(resourceIds);
      }
      catch(Exception e){

	       logger.log(Level.SEVERE,"Exception while performing custom template upload.", e);
               // An operation-specific error key is used when one can be derived from the
               // exception; otherwise the generic "ncm.operationError" key is shown.
               String str=NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
               msgKey=str!=null?str:"ncm.operationError";
	       isExceptionThrown = true;
      }
      finally{


	  // Because this runs in finally, both a failed check and an empty result return here, before
	  // any download work starts.
	  if(isExceptionThrown){
	     NCMClientUtil.addMsg(msgKey, false, request);
	     return(new ActionForward(WebViewAPI.getRootViewURL(request)));
	  }

            // Message choice for an empty list: a lone SNMP device gives SnmpNotSupported, an
            // empty group gives the group failure key, and anything else is reported as missing
            // credentials.
            if(resourceIds.size() == 0)
          {
		if(isSNMP){
		 msgKey = "ncm.SnmpNotSupported";
		}

		else{
		msgKey=(dg_selected && isDGEmpty)?"ncm.deviceGroupBulkOperationFailure":"ncm.CredentialNotGivenFailure";
		}

	   NCMClientUtil.addMsg(msgKey, false, request);
	     return(new ActionForward(WebViewAPI.getRootViewURL(request)));

	  }


      }
      }
	try
	{
	   String templateId = request.getParameter("TEMPLATE_ID");
	   String contents = request.getParameter("TEMPLATE_CONTENTS");
	   templateType = request.getParameter("TEMPLATE_TYPE");
	   // Only a case-insensitive "true" enables backup. A missing or other value gives false.
	   boolean backupEnabled = (new Boolean(request.getParameter("BACKUP_ENABLED"))).booleanValue();

	   // Substitute %Variables%
	   String[] varNames = request.getParameterValues("VAR_NAME");
	   // VAR_NAME values are the full %name% tokens. Each token's replacement comes from the
	   // request parameter with that same name. A token with no such parameter gives a null value,
	   // replace then throws NullPointerException, and the catch below turns that into a failure.
	   if(varNames != null)
	   {
	       int len=varNames.length;
	       for(int i=0;i<len;i++)
	       {
		   String value= request.getParameter(varNames[i]);
		   logger.finest("Variable Name : "+varNames[i] + " Value : "+ value);

		   if(contents.contains(varNames[i])     ) // replace substitutes every occurrence
		   {
		       contents = contents.replace(varNames[i],value);
		   }
	       }
	   }
	   else
	   {
		logger.finest("No Template Variables defined");
	   }
	   // The direct-execution path receives these default-charset bytes, while the approval path
	   // stores the substituted string.
	   byte[] fileContents = contents.getBytes();
	   String downloadOption = "Running";
	  
	  // Mapping: COMMAND_LINE_MODE gives "Script", ADVANCED_COMMAND_LINE_MODE gives
	  // "AdvancedScript", and every other type keeps "Running".
	  downloadOption = (templateType.equals("COMMAND_LINE_MODE"))?"Script":downloadOption;
	  downloadOption = (templateType.equals("ADVANCED_COMMAND_LINE_MODE"))?"AdvancedScript":downloadOption;
	       DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
	      DownloadRequestUtil downloadRequestUtil = DownloadRequestUtil.getInstance();
	      CustomTemplateUtil templateUtil = CustomTemplateUtil.getInstance();
	      DataObject dobj;
	      // The resource IDs are unboxed into a long array because addSelectQueryForResourceIds
	      // takes primitive IDs.
	      long[] resIdsArray = new long[resourceIds.size()];
	      for(int i=0;i<resourceIds.size();i++){
	         resIdsArray[i]=((Long) resourceIds.get(i)).longValue();
	      }
	      // The group and specific-device branches differ only in the success key for direct
	      // execution. Approval files a request tied to a stored query of the resource IDs.
	      // Otherwise the template runs at once on the list.
	      if (dg_selected){
			logger.finest("Device Group Selected");
			if(downloadNeedsApproval){
			    msgKey = "ncm.ConfigDownloadRequestSuccess";
			    isSuccessMsg = true;
			    Long queryID =  downloadRequestUtil.addSelectQueryForResourceIds(resIdsArray);
			    dobj = downloadRequestUtil.createConfigBasedDownloadRequest(templateName,contents,downloadOption,queryID,loginID, backupEnabled, request);
			    logger.log(Level.FINEST,"Request has been placed for download. {0}",dobj);
			 }
			 else{
			    msgKey = "ncm.downloadTemplateDGSuccess";
			    templateUtil.executeTemplate(templateId, templateName, templateType, resourceIds, loginName, fileContents, backupEnabled);
			 }
	      }
	      else{
			logger.finest("Specific Devices Selected");
			if(downloadNeedsApproval){
			    msgKey = "ncm.ConfigDownloadRequestSuccess";
			    isSuccessMsg = true;
			    Long queryID =  downloadRequestUtil.addSelectQueryForResourceIds(resIdsArray);
			    dobj = downloadRequestUtil.createConfigBasedDownloadRequest(templateName,contents,downloadOption,queryID,loginID, backupEnabled, request);
			    logger.log(Level.FINEST,"Request has been placed for download. {0}",dobj);
			 }
			 else{
			     msgKey = "ncm.downloadTemplateSuccess";
			     templateUtil.executeTemplate(templateId, templateName, templateType, resourceIds, loginName, fileContents, backupEnabled);
			}
	      }


       } catch(Exception e) {
	  logger.log(Level.SEVERE,"Exception while downloading custom template ",e);
	  isSuccessMsg = false;
	  // The key is passed through removeSuccessWithFailure, and the transaction is marked for
	  // rollback so this event's database work is undone.
	  msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
	  NCMClientUtil.markTransactionForRollback();
       }
       // A successful direct run of a command-line or TFTP template switches the content area to
       // the audit view instead of showing a message. All other outcomes show the message.
       if((templateType.equals("COMMAND_LINE_MODE") || templateType.equals("ADVANCED_COMMAND_LINE_MODE") || templateType.equals("TFTP_FILE_TRANSFER_MODE")) && !downloadNeedsApproval && isSuccessMsg){
	  String newView = "CustomTemplateAuditHomeView";
	  DynamicContentAreaAPI.updateDynamicContentArea(request, newView, newView, null, null, false, false);
	  }
	 else{
	    // The template name is wrapped in single quotes as the message argument.
	    NCMClientUtil.addMsg(msgKey, new String[]{"'"+templateName+"'"}, isSuccessMsg, request);
	 }
       af = new ActionForward(WebViewAPI.getRootViewURL(request));
       return af;
    }
    //Overrided method for both upload Template and Execute Template(Download)
 public String getTitle(ViewContext viewCtx) throws Exception{

	Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
	String templateID=viewCtx.getRequest().getParameter("TEMPLATE_ID");
	// TEMPLATE_ID is parsed as a Long here. A missing or non-numeric value throws
	// NumberFormatException.
	Criteria criteria=new Criteria(new Column("NCMTemplate","TEMPLATE_ID"),new Long(templateID),QueryConstants.EQUAL);
	DataObject dobj=persistence.get("NCMTemplate",criteria);
	String templateType=(String)dobj.getFirstValue("NCMTemplate","TEMPLATE_TYPE");
	if(templateType!=null){
	    // Both command-line modes are titled "Execute Template", and every other type is titled
	    // "Upload Template". A null type falls back to the superclass title.
	    String title=((!templateType.equals("COMMAND_LINE_MODE")) && (!templateType.equals("ADVANCED_COMMAND_LINE_MODE")))? "Upload Template":"Execute Template";
	    return title;
	}
	else{
		return super.getTitle(viewCtx);
	}
}
    
}
