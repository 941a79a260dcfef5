/*
 * Runs stored device templates and reports on the runs, either as a command script (plain or
 * advanced) or as an upload of configuration text. executeTemplate first writes the run's records
 * through getBulkExecutionDO: an NCMBulkExecution row, an NCMScriptExecution or NCMConfigUpload
 * row, and one NCMBulkExecutionStatus row per resource. It then schedules a ConfigPushTask 100 ms
 * later, which pushes to each resource through DeviceMgmtUtils. The read methods query those same
 * tables for status counts, per-device outcome lists and the full result DataObject. Templates
 * mark variables as %name%. getTemplateVariableNames finds them, and getHashMapFromTemplateFile
 * fills them per resource from a comma-separated file; its result can feed executeTemplate's
 * varValueMap. Most queries use the static persistence field set when the singleton is first
 * built.
 */
package com.adventnet.ncm.client.configtemplates.custom;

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
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.schedule.ScheduleUtils;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CustomTemplateUtil {
	/**
	 * Platform path separator, used by getTemplateFileLocation to build the templates directory
	 * path.
	 */
	public static final String FS = System.getProperty("file.separator");
	/**
	 * Falls back to ".." when the server.home system property is unset; getTemplateFileLocation
	 * resolves it to a canonical path, so a relative value depends on the working directory.
	 */
	private static final String SERVERHOME = System.getProperty("server.home","..");
	/**
	 * executeTemplate and ConfigPushTask compare templateType against the two command-line keys;
	 * any other value, this one included, is handled as a configuration upload.
	 */
	public static final String TFTP_FILE_TRANSFER_MODE   = "TFTP_FILE_TRANSFER_MODE";
    public static final String COMMAND_LINE_MODE = "COMMAND_LINE_MODE";
    public static final String ADVANCED_COMMAND_LINE_MODE = "ADVANCED_COMMAND_LINE_MODE";
    public static final String EXECUTE_ACTION_IMAGE = "/images/icon_execute.gif";
    
    /**
     * Insertion order is kept (TFTP, command line, advanced), so anything iterating this map lists
     * the modes in that fixed order; the labels are localized through I18N.
     */
    public static final LinkedHashMap TYPE_DISPLAY_MAP = new LinkedHashMap();
    /**
     * Icon paths for the same three mode keys as TYPE_DISPLAY_MAP.
     */
    public static final HashMap TYPE_IMAGE_MAP = new HashMap();
	
	private static CustomTemplateUtil templateUtil = null;
	private static  Persistence persistence = null;
	private static Logger logger = Logger.getLogger(CustomTemplateUtil.class.getName());
    
    static{
    	// If an I18N lookup throws, the display map stays partly filled and the error is logged,
    	// but the icon map below is filled anyway because those puts sit outside the try.
    	try {
            TYPE_DISPLAY_MAP.put(TFTP_FILE_TRANSFER_MODE, I18N.getMsg("jsp.configtemplates.custom.CreateTemplate.Ftp",new Object[0]));
            TYPE_DISPLAY_MAP.put(COMMAND_LINE_MODE, I18N.getMsg("jsp.configtemplates.custom.CreateTemplate.Sem",new Object[0]));
            TYPE_DISPLAY_MAP.put(ADVANCED_COMMAND_LINE_MODE, I18N.getMsg("jsp.configtemplates.custom.CreateTemplate.ASem",new Object[0]));
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception in pushing configuration through CustomTemplates[In property File No entry for execution mode types]",e);
        }    
    	 TYPE_IMAGE_MAP.put(TFTP_FILE_TRANSFER_MODE, "/images/icon_tftp_mode.gif");
    	 TYPE_IMAGE_MAP.put(COMMAND_LINE_MODE, "/images/icon_script_mode.gif");
    	 TYPE_IMAGE_MAP.put(ADVANCED_COMMAND_LINE_MODE, "/images/icon_adv_script_mode.gif");
    }
	
	/**
	 * Sets the static persistence field, so every instance method that uses persistence depends on
	 * this constructor having run once through getInstance.
	 */
	private CustomTemplateUtil() throws Exception{
		 persistence = NCMLookupUtil.getInstance().getPersistence();
	}
	/**
	 * Lazy singleton: the first call builds the instance. If the persistence lookup throws,
	 * templateUtil stays null and the next call tries again.
	 */
	public static CustomTemplateUtil getInstance() throws Exception{
		if (templateUtil == null){
			templateUtil = new CustomTemplateUtil();
		}
		return templateUtil;
	}
	
	/**
	 * Method to execute the custom template. 
	 * @param templateId
	 * @param templateName
	 * @param templateType
	 * @param resourceIdList
	 * @param loginName
	 * @param fileContents
	 * @param backupEnabled
	 * @return
	 * @throws Exception
	 */
	
	public Long executeTemplate(String templateId,String templateName,
			                    String templateType,List resourceIdList,
			                    String loginName,byte[] fileContents,boolean backupEnabled) throws Exception{
		// Passes a null variable map, so each resource in ConfigPushTask receives the same
		// fileContents instead of per-resource text.
		return executeTemplate(templateId, templateName, templateType, resourceIdList, loginName,
				fileContents,backupEnabled, null);
	}
	
	public Long executeTemplate(String templateId,String templateName,
            String templateType,List resourceIdList,
            String loginName,byte[] fileContents,boolean backupEnabled, HashMap varValueMap) throws Exception{
		DeviceMgmtUtils.getInstance();
		String type = "CustomTemplates";
		String operationName = "";
        Long bulkExecutionId    = null;
        boolean isScriptExecution           = false;
        boolean isAdvancedScriptExecution = false;
        // Chooses the mode flags and operation name. COMMAND_LINE_MODE gives a plain script run,
        // ADVANCED_COMMAND_LINE_MODE gives a script run flagged advanced, and every other type
        // becomes an "Upload".
        if(templateType.equals(COMMAND_LINE_MODE)){
        	isScriptExecution=true;
            operationName = "ScriptExecution";
        }else if(templateType.equals(ADVANCED_COMMAND_LINE_MODE)){
        	isScriptExecution=true;
        	isAdvancedScriptExecution=true;
            operationName = "ScriptExecution";
        }else{
            operationName = "Upload";
        }
        
        // When no resources were chosen but the file-derived map has entries, the map keys
        // (resource IDs as Long, as built in VAR_VALUES_RES_MAP) are appended to the caller's
        // list. That list must therefore be modifiable, and the same list object is later handed
        // to the task.
        if(resourceIdList.size()==0 && varValueMap.size()>0)
        {
        	logger.log(Level.ALL, "VALUES ARE READ FROM FILE");
        	Iterator it = varValueMap.keySet().iterator();
        	
        	while (it.hasNext())
        	{
        		Long resourceId = (Long)it.next();
        		resourceIdList.add(resourceId);
        	}
        	
        }
        
        // The bulk execution and per-resource status rows are built before any device work starts,
        // so the run is visible as INPROGRESS right away.
        DataObject dobj = getBulkExecutionDO(
        		templateName, resourceIdList,loginName,
        		type,isScriptExecution,isAdvancedScriptExecution);
        
        logger.log(Level.FINEST,"Going to add Bulk Execution Info");
        Persistence persistenceNT = NCMLookupUtil.getInstance().getNewTxnPersistence();
        // dobj is reassigned to the DataObject that add returns, because the EXECUTION_ID read
        // below is taken from that returned object.
        dobj = persistenceNT.add(dobj);
        logger.log(Level.FINEST,"Successfully added Bulk Execution Info");
        
        logger.log(Level.FINEST,"Going to schedule the Bulk Execution");        
        bulkExecutionId = (Long)dobj.getFirstValue("NCMBulkExecution","EXECUTION_ID");
		// Only the template type, not the name or ID, is passed on; the task uses it to choose
		// between script execution and upload for every resource.
		ConfigPushTask timerTask = new ConfigPushTask(templateType,
                resourceIdList, loginName,fileContents,operationName,
                backupEnabled, bulkExecutionId, varValueMap);

		// Runs on the shared scheduled executor after 100 ms, and this method returns the ID at
		// once without waiting. Callers follow progress through getExecutionResultInfo or
		// getDevicesExecutionStatus using the returned ID.
		NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 100, TimeUnit.MILLISECONDS);
        logger.log(Level.FINEST,"Successfully scheduled the Bulk Execution");
		return bulkExecutionId;
	}
	
	/**
	 * Task that pushes the configuration to the devices.
	 */
	public class ConfigPushTask implements Runnable{
		/**
		 * These fields hold the arguments captured by the constructor; run reads them and does not
		 * change them.
		 */
		String  loginName       = null;
        List    resourceIdList  = null;
        byte[]  fileContents    = null;
        String  templateType    = null;
        Long    bulkExecutionId = null;
        String  operationName   = null;
        /**
         * The default of true is always overwritten by the constructor argument.
         */
        boolean backupEnabled   = true;
        /**
         * When non-empty, maps each resource ID to that resource's template text with variables
         * already substituted, and takes priority over fileContents in both modes.
         */
        HashMap varValueMap = null;
        /**
         * Stores the given list and byte array references as they are, so later changes the caller
         * makes to them are seen by run.
         */
        public ConfigPushTask(String templateType,List arrList,String clientLoginName,byte[] content
        		,String operationName,boolean backupEnabled,Long bulkExecutionId, HashMap varValueMap){
        	this.templateType       = templateType;
            this.resourceIdList     = arrList;
            this.loginName          = clientLoginName;
            this.fileContents       = content;
            this.operationName      = operationName;
            this.bulkExecutionId    = bulkExecutionId;
            this.backupEnabled      = backupEnabled;
            this.varValueMap = varValueMap;
        }
        /**
         * Walks resourceIdList in order, one device at a time. The inner try logs a failure for
         * one resource and moves on to the next; the outer catch only covers failures outside the
         * loop, such as getting DeviceMgmtUtils.
         */
        public void run(){
			try{
				DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
                logger.finest("Going to push custom template configuration to resource : "+resourceIdList);
                for(int i=0;i<resourceIdList.size();i++){
                	Long resourceId = (Long)resourceIdList.get(i);
                	try{
                	// Both script modes go through scriptExecuteAction; the advanced flag was
                	// already recorded in the NCMScriptExecution row.
                	if (templateType.equals(COMMAND_LINE_MODE) || templateType.equals(ADVANCED_COMMAND_LINE_MODE)) {
						HashMap userInputProperties = new HashMap();
						
                		if (varValueMap!=null && !varValueMap.isEmpty())
                		{
                			logger.log(Level.FINE, "GOING TO EXECUTE COMMAND WITH THE VALUES FROM THE FILE");
                			// Looks up this resource's substituted text by its Long ID, the same
                			// key type that executeTemplate copied into resourceIdList.
                			String templateContents = (String)varValueMap.get(resourceId);
                			userInputProperties.put("CommandToExecute", templateContents);
                			
                		}
                		else
                		{
                			// Without per-resource values, every device gets the raw template
                			// bytes decoded with the platform default charset.
                			userInputProperties.put("CommandToExecute",new String(fileContents));
                		}

						Object hm = userInputProperties.get("CommandToExecute");
				        String operation=hm.toString();
						if(operation!=null) {
							// Each <HOSTNAME_TIMESTAMP> is replaced with the resource name, an
							// underscore and the current time, giving for example
							// router1_yyyy-MM-dd-HH-mm-ss with the digits filled in. The time is
							// taken per resource, so devices pushed later in the loop get later
							// stamps.
							if(operation.contains("<HOSTNAME_TIMESTAMP>")){
								operation=operation.replace("<HOSTNAME_TIMESTAMP>", NCMClientUtil.getInstance().getResourceName(resourceId)+"_"+getFormatedDateString(System.currentTimeMillis()));
								userInputProperties.put("CommandToExecute",operation);
							}	
						}
						
						// loginName is passed in both user positions; the bulk execution ID ties
						// the device operation back to the status rows created earlier.
						deviceMgmtUtils.scriptExecuteAction(resourceId, loginName,
								loginName, userInputProperties, backupEnabled, bulkExecutionId);
					} else {
						// Upload mode sends the file contents to the "Running" target; with
						// values from a file, each resource gets its own expanded text.
						byte[] contents = varValueMap != null && !varValueMap.isEmpty() ? ((String) varValueMap.get(resourceId)).getBytes() : fileContents;
						deviceMgmtUtils.uploadConfigContentToDevice(resourceId,
								"Running", loginName,
								loginName, contents, false, backupEnabled,
								bulkExecutionId);
					}
                	}catch(Exception e){
                		// The message names the resource so a single failed device can be found in
                		// the log, while the loop goes on with the rest.
                		logger.log(Level.SEVERE,"Exception in pushing configuration through CustomTemplates to resource : "+resourceId,e);
                	}
				}
			}catch(Exception e){
              logger.log(Level.SEVERE,"Exception in pushing configuration through CustomTemplates",e);
			}
		}
	}
	
	
	/**
	 * Return Formated Date string to show the information about last Execution.
	 * @param dateValue
	 * @return
	 */
	public String getFormatedDateString(long dateValue){
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe. The pattern gives a fixed-width, hyphen-only stamp with no spaces or
		// colons, which suits embedding in file names and commands.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(dateValue);
        String lastRun = sdf.format(date);
        return lastRun;
	}
	
	/**
	 * Method to build the dataobject to be added for Bulk Execution
	 * @return
	 * @throws Exception
	 */
	public DataObject getBulkExecutionDO(String templateName,List resourceIdList,
			String loginName,String type,boolean isScriptExecution,boolean isAdvancedScriptExecution) throws Exception {
		// Builds an unsaved DataObject; executeTemplate persists it. Calling this alone writes
		// nothing.
		DataObject dobj = new WritableDataObject();
		//Row creation for bulk execution
		Row beRow = new Row("NCMBulkExecution");
		beRow.set("TYPE", type);
		beRow.set("DESCRIPTION", "Execution of Custom Template :"+templateName);
		beRow.set("LOGIN_NAME", loginName);
		// New runs start as INPROGRESS, and getDevicesExecutionStatus reads this status later to
		// decide how resources without an audit are classified.
		beRow.set("STATUS", "INPROGRESS");
		// START_TIME and END_TIME both get the creation time at this point.
		beRow.set("START_TIME", new Timestamp(new java.util.Date().getTime()));
		beRow.set("END_TIME", new Timestamp(new java.util.Date().getTime()));
		//ADDING TO TABLE
		dobj.addRow(beRow);
		// The parent row's EXECUTION_ID value is copied onto every child row below, so the mode
		// row and all status rows share the bulk execution's ID in the same DataObject.
		Object exeID =beRow.get("EXECUTION_ID");
		//Row creation for operation specific table
		if (isScriptExecution) {
			Row seRow = new Row("NCMScriptExecution");
			seRow.set("EXECUTION_ID", exeID);            
			seRow.set("TEMPLATE_NAME", templateName);
			seRow.set("IS_ADVANCED", new Boolean(isAdvancedScriptExecution));
			dobj.addRow(seRow);
		}else {
            Row cuRow = new Row("NCMConfigUpload");
            cuRow.set("EXECUTION_ID", exeID);            
            cuRow.set("TEMPLATE_NAME", templateName);                       
            dobj.addRow(cuRow);
		}
		//Row creation for bulk status info
		Row besRow = null;
		// Names are fetched in one query. A resource ID with no Resources row gets a null
		// RESOURCENAME in its status row.
		HashMap resNameMap = getResourceNameMap(resourceIdList);
		Iterator itr = resourceIdList.iterator();
		while (itr.hasNext()) 
		{
			Object resourceID = itr.next();
			// One status row per list entry, so a duplicate ID in the list yields two rows for the
			// same resource.
			besRow = new Row("NCMBulkExecutionStatus");
			besRow.set("EXECUTION_ID", exeID);
			besRow.set("RESOURCEID", resourceID);
			besRow.set("RESOURCENAME", resNameMap.get(resourceID));
			besRow.set("STATUS", "INPROGRESS");
			dobj.addRow(besRow);
		}
		return dobj;
	}
	/**
	 *  Method to get the Resource ID and resourceName Map for bulk Execution Info.
	 * @param resourceIdList List of all the resource Ids
	 * @return Map with Resource ID and ResourceName Info.
	 * @throws Exception
	 */
	public HashMap getResourceNameMap(List resourceIdList) throws Exception {
		// The list elements must be Long, since toArray into a Long[] throws ArrayStoreException
		// for any other element type.
		Criteria cri =new Criteria(new Column("Resources","RESOURCEID"), resourceIdList.toArray(new Long[resourceIdList.size()]) , QueryConstants.IN);
		DataObject dobj = persistence.get("Resources", cri);
		HashMap map = new HashMap();
		Iterator itr = dobj.getRows("Resources");
		Row resRow = null;
		while(itr.hasNext())
		{
			resRow = (Row) itr.next();
			// Maps each resource ID to its display name; getBulkExecutionDO looks names up by the
			// same objects taken from resourceIdList.
			map.put(resRow.get("RESOURCEID"),resRow.get("RESOURCENAME"));
		}
		return map;
	}
	
	/**
	 * Method to get the status for particular executionn ID
	 * @param executionId -execution id 
	 * @return - HashMap containing status with status count.
	 * @throws Exception
	 */
	public HashMap getExecutionResultInfo(Long executionId)  throws Exception
	{		
        NCMLookupUtil.getInstance().getPersistence();
	    RelationalAPI relapi = RelationalAPI.getInstance();
	    Connection conn = null;
	    DataSet ds = null;
	    HashMap statusMap = new HashMap();
	    // Groups the status rows of one execution by STATUS and counts each group. For example,
	    // two rows with status S1 and one with S2 give {S1=2, S2=1}, keyed by the status text.
	    SelectQuery sq=new SelectQueryImpl(new Table("NCMBulkExecutionStatus"));
	    Column column = new Column("NCMBulkExecutionStatus", "STATUS");        
	    sq.addSelectColumn(column);
	    Column col = column.count();
	    col.setColumnAlias("statusCount");         
	    sq.addSelectColumn(col);
		List list = new ArrayList();
		list.add(column);
		sq.setGroupByClause(new GroupByClause(list));
		Criteria criteria = new Criteria(new Column("NCMBulkExecutionStatus", "EXECUTION_ID"),executionId, QueryConstants.EQUAL);									
		sq.setCriteria(criteria);	
		try
		{	
			  conn=relapi.getConnection();		 
			  ds=relapi.executeQuery(sq, conn);
				while(ds.next())
				{					
					String operation = (String)ds.getValue("STATUS");
					Integer value =(Integer) ds.getValue("statusCount");		
					statusMap.put(operation, value);
				}     	        		        	  
	    }	
		catch (Exception ex)
	    {
		  logger.log(Level.SEVERE, "Exception while getting custom template execution info", ex);
		  ex.printStackTrace();
		  return statusMap; 
	    }
		finally
		{
		  // The data set is closed before its connection, whichever way the try block ends.
		  NCMServerUtil.closeDataSet(ds);
		  NCMServerUtil.closeConnection(conn);
		}
		return statusMap;			
	}
	
	/**
	 * Method to get the custom Template result data object.
	 * @param   executionID execution id for the particular operation.
	 * @return - Data Object containing the execution result info. 
	 * @throws Exception
	 */
	public DataObject getCustomTemplateResultDO(Long executionID)   throws Exception
	{
		// Fetches everything about one execution in a single DataObject; callers such as
		// getDeviceNamesAsString read the NCMBulkExecutionStatus rows from it.
		SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMBulkExecution"));
		new Column("NCMTemplate", "*");
		queryImpl.addSelectColumn(new Column("NCMBulkExecution", "*"));			
		queryImpl.addSelectColumn(new Column("NCMBulkExecutionStatus","*"));		
		queryImpl.addSelectColumn(new Column("NCMOperationAudit", "*"));
		queryImpl.addSelectColumn(new Column("NCMScriptExecution", "*"));
		queryImpl.addSelectColumn(new Column("NCMConfigUpload", "*"));
        Join join = new Join("NCMBulkExecution", "NCMBulkExecutionStatus", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        // Left joins keep status rows that have no audit yet, and keep the execution whether it
        // has a script-execution row or an upload row, so the result serves both modes.
        join = new Join("NCMBulkExecutionStatus", "NCMOperationAudit", new String[] {"AUDIT_ID"}, new String[] {"OPERATION_AUDIT_ID"}, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NCMBulkExecution", "NCMScriptExecution", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NCMBulkExecution", "NCMConfigUpload", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
		Criteria criteria = new Criteria(new Column("NCMBulkExecution", "EXECUTION_ID"),executionID, QueryConstants.EQUAL);
		queryImpl.setCriteria(criteria);
		DataObject dobj = persistence.get(queryImpl);
		return dobj;
	}
		
	
	/**
	 * Method to  get all the devices names as String seperated by comma (",").
	 * @param dobj
	 * @return
	 * @throws Exception
	 */
	public String getDeviceNamesAsString(DataObject dobj) throws Exception {
		// Joins names with ", ", for example rows r1 and r2 give "r1, r2". No rows gives an empty
		// string, and a null name is appended as the text "null" by string concatenation.
		String names = "";
		boolean isFirst = true;
		Iterator itr = dobj.getRows("NCMBulkExecutionStatus");
		Row rrow = null;
		String commaStr="";
		while (itr.hasNext()) 
		{
			commaStr = isFirst?"":", ";
			rrow = (Row) itr.next();
		    names += commaStr+(String) rrow.get("RESOURCENAME");
			isFirst = false;
		}
		return names;
	}
	/**
	 * Method to get the response as List when response has "\n" character.
	 * String returned query record will be converted to list by suing \n character.
	 * @param deviceResponse
	 * @return
	 * @throws Exception
	 */
	public ArrayList getDeviceResponseAsList(String deviceResponse) throws Exception {
		// StringTokenizer skips empty tokens, so "a\n\nb" gives [a, b]. When there are no tokens
		// at all, as for "" or a string of only newlines, the original string is returned as the
		// single element.
		StringTokenizer str = new StringTokenizer(deviceResponse,"\n");
		ArrayList list = new ArrayList();
		while (str.hasMoreTokens())
		{
			list.add(str.nextToken());
		}
		if(list.size() == 0)
		{
			list.add(deviceResponse);		
		}
		return list;
	}
	
	public DataObject getAllCustomTemplates() throws Exception {
		// A null criteria fetches every NCMTemplate row.
		DataObject dobj = persistence.get("NCMTemplate", (Criteria)null);
		logger.finest( "Custom Template DO : "+dobj);
		return dobj;
	}
	
	  public String getTemplateContent(int templateId )
	    {
		  String contents = ""; 		  
		  try
		  {
			  // Looks up one template by ID and reads its TEMPLATE_CONTENTS stream into a String.
			  Criteria cri =new Criteria(new Column("NCMTemplate","TEMPLATE_ID"), Integer.valueOf(templateId), QueryConstants.EQUAL);
             DataObject dobj =   persistence.get("NCMTemplate",cri);
             Row ctRow = dobj.getFirstRow("NCMTemplate");
             contents = new String(VersionUtils.getByteArrayFromStream((InputStream)ctRow.get("TEMPLATE_CONTENTS")));
			  
		  }catch(Exception exp)
		  {
			  // Any failure, including a lookup or stream error, is logged at FINE only, and the
			  // default text is returned instead.
			  logger.log(Level.FINE,"Exception in getting contents of the custom Template. The exception is "+exp);
		  }
		 return contents; 
	}
	 
	 public ArrayList getAllVariableLessCustomTemplates() throws Exception
	  {
		 DataObject dobj = persistence.get("NCMTemplate",(Criteria)null);
		  Iterator itr = dobj.getRows("NCMTemplate");
		  Row ctRow = null;
		  ArrayList returnList = new ArrayList();
		  while(itr.hasNext())
		  {
			  ctRow = (Row)itr.next();
			  String contents = new String(VersionUtils.getByteArrayFromStream((InputStream)ctRow.get("TEMPLATE_CONTENTS")));
			  {
				  // A template counts as variable-less when its text holds no '%' character at
				  // all, since %name% is the variable marker. Matching IDs are collected as
				  // strings.
				  if(!contents.contains("%") &&  !contents.contains("\\%"))
				  {
					  String id = ctRow.get("TEMPLATE_ID").toString();
				      returnList.add(id);
				  }
			  }
		  }
		  return returnList;
	  }
	 
	 public ArrayList getAllCustomTemplateIds() throws Exception
	  {
		 DataObject dobj = persistence.get("NCMTemplate",(Criteria)null);
		  Iterator itr = dobj.getRows("NCMTemplate");
		  Row ctRow = null;
		  ArrayList returnList = new ArrayList();
		  while(itr.hasNext())
		  {
			  ctRow = (Row)itr.next();
			  // IDs are returned as strings, in the order the rows come back, for every template
			  // with no filtering.
			  String id = ctRow.get("TEMPLATE_ID").toString();
			  returnList.add(id);
		  }
		  return returnList;
	  }
	 /**
	  * Method to return device execution status. (which will be displayed in device view).
	  * @param bulkExecutionId
	  * @param isScriptExecution
	  * @return
	  * @throws Exception
	  */
	public HashMap getDevicesExecutionStatus(Long bulkExecutionId,boolean isScriptExecution) throws Exception {
        ArrayList inProgressList    = new ArrayList();
        ArrayList failureList           = new ArrayList();
        ArrayList successList           = new ArrayList();
        ArrayList interruptedList    = new ArrayList();
        
        //Get the current status of the Execution
        Row beRow = new Row("NCMBulkExecution");
        beRow.set("EXECUTION_ID", bulkExecutionId);
        // The overall run status decides whether resources without an audit are examined. When it
        // is COMPLETED they are skipped; otherwise they are listed as in progress if the status is
        // INPROGRESS and as interrupted for any other value.
        DataObject dobj = persistence.get("NCMBulkExecution",beRow);
        String executionStatus = (String)dobj.getFirstValue("NCMBulkExecution","STATUS");
        boolean fetchNullAudit = executionStatus.equals("COMPLETED") ? false : true ;

        //SELECTING ALL BULKEXECUTION AND BULKSTATUS DATA
        SelectQuery sq=new SelectQueryImpl(new Table("NCMBulkExecution"));
        sq.addSelectColumn(new Column("NCMBulkExecution", "*"));			
        sq.addSelectColumn(new Column("NCMBulkExecutionStatus","*"));
        sq.addSelectColumn(new Column("NCMOperationAudit", "OPERATION_AUDIT_ID"));
        sq.addSelectColumn(new Column("NCMOperationAudit", "OPERATIONSTATUS"));
        sq.addJoin(new Join("NCMBulkExecution","NCMBulkExecutionStatus", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, Join.INNER_JOIN));
        // The mode join is an inner join, so a flag that does not match how the run was created
        // leaves dobj1 without status rows and both success and failure lists empty.
        if(isScriptExecution) {
			sq.addJoin(new Join("NCMBulkExecution", "NCMScriptExecution", new String[]{"EXECUTION_ID"}, new String[]{"EXECUTION_ID"}, Join.INNER_JOIN));
		} else {
        	sq.addJoin(new Join("NCMBulkExecution","NCMConfigUpload", new String[] {"EXECUTION_ID"}, new String[] {"EXECUTION_ID"}, Join.INNER_JOIN));
        }
        sq.addJoin(new Join("NCMBulkExecutionStatus", "NCMOperationAudit", new String[] {"AUDIT_ID"}, new String[] {"OPERATION_AUDIT_ID"}, Join.INNER_JOIN));            	    	
        Criteria criteria = new Criteria( new Column("NCMBulkExecution", "EXECUTION_ID"), bulkExecutionId, QueryConstants.EQUAL);
        // Only status rows that already have an AUDIT_ID are fetched here; rows still waiting are
        // gathered separately below.
        criteria = criteria.and(new Criteria(new Column("NCMBulkExecutionStatus", "AUDIT_ID"), null, QueryConstants.NOT_EQUAL));
        sq.setCriteria(criteria);
		DataObject dobj1 = persistence.get(sq);

		Row row = null;
        Object auditID  = null;
        Object resourceName = null;
        String oprStatus = null;

        // Collect resource names that have no audit yet (in progress or interrupted).
        if(fetchNullAudit) {
            List tablelist = new ArrayList();
            tablelist.add("NCMBulkExecution");
            tablelist.add("NCMBulkExecutionStatus");
            criteria = new Criteria(new Column("NCMBulkExecution", "EXECUTION_ID"), bulkExecutionId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(new Column("NCMBulkExecutionStatus", "AUDIT_ID"), null, QueryConstants.EQUAL));
            // This second fetch reads only the two bulk tables and selects the status rows whose
            // AUDIT_ID is null.
            DataObject dobj2 = persistence.get(tablelist, criteria);

			Iterator itr = dobj2.getRows("NCMBulkExecutionStatus");
            while(itr.hasNext()) {
                row         = (Row)itr.next();
                auditID     = row.get("AUDIT_ID");
                resourceName = row.get("RESOURCENAME");
                if(executionStatus.equals("INPROGRESS")) {
                    inProgressList.add(resourceName);
                }
                else {
                			interruptedList.add(resourceName);
				}
			}
        }

		// Collect resource names that have an audit, split by success and failure.
        Iterator itr = dobj1.getRows("NCMBulkExecutionStatus");
        while(itr.hasNext()) {
            row         = (Row)itr.next();
            auditID     = row.get("AUDIT_ID");
            resourceName = row.get("RESOURCENAME");
            Row auditRow = new Row("NCMOperationAudit");
            auditRow.set("OPERATION_AUDIT_ID",auditID);
            // Finds the joined audit row by its ID within dobj1. An OPERATIONSTATUS of exactly
            // "SUCCESS" counts as success, and every other value counts as failure.
            auditRow = dobj1.findRow(auditRow);
            oprStatus = (String)auditRow.get("OPERATIONSTATUS");
            if(oprStatus.equals("SUCCESS")) {
                successList.add(resourceName);
            } else {
            		failureList.add(resourceName);
			}
        }

		// Each list holds resource names, not IDs, under the four fixed keys that the device view
		// reads.
		HashMap map = new HashMap();
        map.put("SUCCESS_LIST", successList);
        map.put("FAILURE_LIST", failureList);
        map.put("INPROGRESS_LIST",inProgressList);
        map.put("INTERRUPTED_LIST",interruptedList);
        return map;
	}
	
	/**
	 * Method to disable schedules that are using the CustomTemplate.
	 * Schedules will be disabled only if its schedule is using Template Id.
	 * @param templateId
	 */
	public void disableSchedulesUsingCT(String templateId,HttpServletRequest request)
	{
		logger.log(Level.FINEST,"Going to disable schedules that are using CustomTemplate id = "+templateId);
		try {
			// Finds schedules whose task input links, through INSTANCE_ID, to an
			// NCMScheduleTemplate row with this template ID.
			SelectQuery sq=new SelectQueryImpl(new Table("Schedule"));
			sq.addSelectColumn(new Column("Schedule", "*"));
			sq.addJoin(new Join("Schedule","Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("Task_Input", "NCMScheduleTemplate", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"}, Join.INNER_JOIN));
			Criteria cri = new Criteria(new Column("NCMScheduleTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL); 
			sq.setCriteria(cri);
			DataObject dobj = persistence.get(sq);
			logger.log(Level.FINEST, "Going to disable following schedules"+dobj);
			Long scheduleId = null;
			Row schRow = null;
			Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
			Iterator itr = dobj.getRows("Schedule");
			while(itr.hasNext()) {
				schRow = (Row)itr.next();
				scheduleId = (Long)schRow.get("SCHEDULE_ID");
				// Set on the request whenever at least one schedule matches, so the page can
				// report that the template change affected schedules.
				request.setAttribute("CUSTOM_TEMPLATE_MODIFIED", new Boolean(true));
				// For non-Administrator users a TEMPLATE_MODIFIED download schedule request is
				// created before each schedule is disabled; administrators only get the disable.
				if(!request.isUserInRole("Administrator")) {
					DownloadRequestUtil.getInstance().createDownloadScheduleRequest(scheduleId, loginId, 
                            "TEMPLATE_MODIFIED", request);
				}
				// Schedules are disabled one at a time. An exception stops the loop and is logged
				// without being thrown, so earlier schedules stay disabled.
				ScheduleUtils.updateScheduleStatus(new long[]{scheduleId}, "DISABLE"); 
			}
		}catch(Exception ex){
			logger.log(Level.SEVERE,"Exception while disabling schedules during the CustomTemplate update.",ex);
		}
	}	
	/**
	 * Method to get the CustomTemplate Name using Id.
	 * @param templateId
	 * @return templateName
	 */
	
	public String getTemplateName(Integer templateId) throws Exception{
		// Returns a single space when no template has this ID. The query uses a freshly looked-up
		// Persistence rather than the static field.
		String templateName = " ";
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQuery sq=new SelectQueryImpl(new Table("NCMTemplate"));
		sq.addSelectColumn(new Column("NCMTemplate", "TEMPLATE_ID"));
		sq.addSelectColumn(new Column("NCMTemplate", "TEMPLATE_NAME"));
		Criteria cri = new Criteria(new Column("NCMTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL); 
		sq.setCriteria(cri);
		DataObject dobj = persistence.get(sq);
		if(!dobj.isEmpty())
		{
			templateName = (String) dobj.getFirstValue("NCMTemplate", "TEMPLATE_NAME");
		}
		return templateName;
	}	
	public String[] getTemplateVariableNames(String templateContents)
	{			
		int startIndex = 0;
        int endIndex = 0;
        ArrayList templateVariableList = new ArrayList();		
        String[] varNames = null;        
		// Pairs up '%' signs. Each pair, with both signs included, is one variable, and the search
		// restarts after the closing sign. For example "set %a% to %b% then %a%" gives [%a%, %b%]
		// in order of first appearance with duplicates dropped. Returns null when no variable is
		// found.
		startIndex = templateContents.indexOf("%");
		while( startIndex != -1 )
		{    	  							
			endIndex = templateContents.indexOf("%",startIndex + 1);
			String var = templateContents.substring(startIndex, endIndex+1);
			if(!templateVariableList.contains(var))
			{
				templateVariableList.add(var);  
			}
			startIndex = templateContents.indexOf("%", endIndex+1 );
		}
		if(templateVariableList.size()==0)
		{
			return null;
		}
		varNames = new String[templateVariableList.size()];
		int i=0;
		Iterator it=templateVariableList.iterator();
		while(it.hasNext())
		{
		  varNames[i] = (String) it.next();
		  i++;
		}
		return varNames;
	}
	
	/**
	 * Returns the location where variables files are available
	 * 
	 * @return
	 * @throws IOException
	 */
	public String getTemplateFileLocation() throws IOException
	{
		// The directory is "templates" directly under the canonical server home. mkdir creates
		// only that last level, and its result is not checked before the canonical path is
		// returned.
		String file=new File(SERVERHOME).getCanonicalPath();
		File templateDir = new File(file+FS+"templates");
    	if(!templateDir.exists()) {
    		templateDir.mkdir();
    	}
    	return templateDir.getCanonicalPath();
	}
	
	/**
	 * Method to load the variables from the file and produce the updated content for each IP Address
	 * 
	 * @param fileBytes
	 * @param templateName
	 * @param varNames
	 * @param contents
	 * @return
	 * @throws Exception
	 */
    public HashMap getHashMapFromTemplateFile(byte[] fileBytes,
            String templateName, String[] varNames, String contents)
            throws Exception
    {
        String line 				= null;
        InputStream iStream 		= null;
		boolean isIPAddress 		= false;
		boolean isHostName 			= false;
		HashMap validVarValueMap 	= new HashMap();
		HashMap invalidVarValueMap 	= new HashMap();
		HashMap varValue_Res_Map 	= new HashMap();
		List resourceIds 			= new ArrayList();
		HashMap returnMap 			= new HashMap();
		LineNumberReader reader		= null;
		String invalidLines 		= null;
		try
		{
            // Expected file layout: a header line whose first column is RESOURCE (any case),
            // followed by variable names without % signs, then one data line per resource.
            iStream = new ByteArrayInputStream(fileBytes);
            reader = new LineNumberReader(new InputStreamReader(iStream));
            line = reader.readLine();
            if (line == null)
            {
                logger.log(Level.ALL,"No lines in file");
				String msgKey = I18N.getMsg("ncm.customTemplate.noFileExist", new Object[0]);
				returnMap.put("ERROR",msgKey);
				return returnMap;
			}
			String[] varNamesFromFile = line.split(",");
			logger.log(Level.FINEST,"VARIABLE NAMES-->"+line);
			isIPAddress = varNamesFromFile[0].equalsIgnoreCase("RESOURCE");
			
			if(!isIPAddress)
			{
				logger.log(Level.FINE,"!!FIRST COLUMN HEADER IS NOT RESOURCE");
				String msg = I18N.getMsg("ncm.customtemplate.firstcolumnisnotresource", new Object[0]);
				returnMap.put("ERROR",msg);
				return returnMap;
			}

			// A null result means every template variable has a header column; any other result is
			// a localized mismatch message, and the file is rejected before any data line is read.
			String misMatchDetails = getInstance().isFileContainsAllVar(varNames, varNamesFromFile);
			if (misMatchDetails == null) {
				// Name-to-ID fallback, used when the first column is not recognized as an IP
				// address or host by the topology lookup.
				HashMap resourceNameIdMap = getResourceNameIdMap();
				Long resourceid = null;
				int lineNo = 1;
				line = reader.readLine();
				// Reading stops at end of file or at the first empty line, so any lines after a
				// blank line are ignored.
				while (line != null && line.length() > 0) {
					/*
					 * Split on commas that are not preceded by a backslash,
					 * so escaped commas stay inside the values.
					 */
					String[] values = line.split("(?<!\\\\),");
					// Unescape the commas in the resource field.
					String ipAddressOrHost = values[0].replace("\\,", ",");
					// The first column holds the IP address or the host name of the resource
					resourceid = null;
					// Tries the topology lookup first and uses the resource-name map only when
					// that lookup returns null.
					Long resIdFromIP = NCMTopoUtil.getInstance().getResourceId(ipAddressOrHost);
					resourceid = (resIdFromIP != null) ? resIdFromIP : (Long) resourceNameIdMap.get(ipAddressOrHost);
					//Collecting resources
					if (resourceid != null) {
						resourceIds.add(resourceid);
					} else {
						logger.log(Level.ALL, "Ipaddress/Host {0} not available ", ipAddressOrHost);
					}

					// Each line must hold exactly one value per template variable after the
					// resource column. A line that does not is appended, newline-separated, to the
					// ERROR text and gets no substitution, but later lines are still processed, so
					// the result can hold both ERROR and the value maps.
					if (varNames.length != values.length - 1)
					{
						logger.log(Level.ALL,"VARIABLE NAMES ARE NOT EQUAL");
						invalidLines = invalidLines != null ? invalidLines+"\n"+line : line;
						returnMap.put("ERROR",invalidLines);
					}
					else
					{
						String newTemplate = contents;
						for (int i = 1; i < values.length; i++)
						{
							String var = "%" + varNamesFromFile[i] + "%";
							String value = values[i];
							value = value.replace("\\,", ",");
							if (newTemplate.contains(var))
							{
								newTemplate = newTemplate.replace(var, value);
							}
						}
						// Rows whose resource resolved go into two maps, keyed by the text from
						// the file and by the resource ID; the ID-keyed map is the one
						// executeTemplate's varValueMap expects. Unresolved rows are kept by text
						// only.
						if (resourceid!=null)
						{

							validVarValueMap.put(ipAddressOrHost, newTemplate);
							varValue_Res_Map.put(resourceid, newTemplate);
						}
						else
						{
							invalidVarValueMap.put(ipAddressOrHost, newTemplate);
						}
					}
					line = reader.readLine();
					lineNo++;
				}
				returnMap.put("VALID_VARVALUES_MAP", validVarValueMap);
				returnMap.put("INVALID_VARVALUES_MAP", invalidVarValueMap);
				// This is always true here, because a false value returned earlier with an error.
				returnMap.put("IS_IPADDRESS_USED", isIPAddress);
				returnMap.put("RESOURCEIDLIST", resourceIds);
				returnMap.put("VAR_VALUES_RES_MAP", varValue_Res_Map);
			}
			else {
				logger.log(Level.FINE,"!! VARIABLE NAMES MISMATCH IN FILE");
				String msgKey = I18N.getMsg("ncm.customtemplate.variablesmismatch", new Object[]{misMatchDetails});
				returnMap.put("ERROR",msgKey);
				return returnMap;
			}
			return returnMap;
		}
		catch (Exception exception)
		{
			// Any read or parse failure is replaced with one generic localized error, and the
			// exception text is logged only at FINE.
			logger.log(Level.FINE,"Exception in updaing template variable values"
					+ exception);
			String msgKey = I18N.getMsg("ncm.Exception.TemplateExecution", new Object[0]);
			returnMap.put("ERROR",msgKey);
			return returnMap;
		}
        finally
        {
        	// Both the byte stream and the reader are closed on every exit path, including the
        	// early error returns.
        	if(iStream != null)
        	{
        		iStream.close();
        	}
        	if(reader != null)
        	{
        		reader.close();
        	}
        }
    }

	/**
	 * Maps resource name to ID for every resource returned by the user-management resource query.
	 * When two resources share a name, the row read last wins.
	 */
	private HashMap getResourceNameIdMap() throws Exception 
	{
		HashMap resourceNameIdMap = new HashMap();
		//To get all the Resources from DB for Kind resources
		SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(); 
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();	
		DataObject dobj = persistence.get(sq);
		// An empty result may lack the Resources table, in which case an empty map is returned
		// instead of iterating.
		if (dobj.containsTable("Resources")) {
			Iterator itr = dobj.getRows("Resources");
			Row row =null;
			String resourceName = null;
			Long resourceId     = null;
			while(itr.hasNext()) {
				row = (Row)itr.next();
				resourceName = (String)row.get("RESOURCENAME");
				resourceId   = (Long)row.get("RESOURCEID");
				resourceNameIdMap.put(resourceName, resourceId);
			}
		}
		return resourceNameIdMap;	
	}

    public String getScheduleNameOfFile(String fileName) throws Exception
    {
        // Returns null for a null file name or when no NCMPollingFile row has that name; otherwise
        // the row's INSTANCE_ID is turned into a schedule name.
        if(fileName == null)
        {
            return null;
        }

        Criteria cri = new Criteria(new Column("NCMPollingFile", "FILENAME"), fileName, QueryConstants.EQUAL);
        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("NCMPollingFile", cri);
        if(!dobj.containsTable("NCMPollingFile"))
        {
            return null;
        }

        Object scheduleId = dobj.getFirstValue("NCMPollingFile", "INSTANCE_ID");
        String scheduleName = NCMServerUtil.getScheduleName(scheduleId);
        return scheduleName;
    }
	/**
	 * Method to get a list of variable names which are not present in Variables file
	 * @param VarnamesFromfile Variable names from the Variables file
	 * @param varNames Variables available in this template
	 * @return String describing mismatch
	 * @throws Exception
	 */
	public String isFileContainsAllVar(String[] varNames, String[] varNamesFromFile) throws Exception {
		// Template names carry % signs and file headers do not, so each side is converted before
		// comparing, and index 0 of the headers (the RESOURCE column) is skipped.
		List fileVarList = Arrays.asList(varNamesFromFile);
		List varNamesList = varNames != null ? Arrays.asList(varNames) : null;

        // If the template contains variables
        if(varNames!=null && varNames.length!=0) {
            // If contains unknown variables in the file.
            if(varNames.length<varNamesFromFile.length-1)
            {
                List unknownVar = new ArrayList();
                // Discard the first element in array since it is the resource column and not a variable name.
                for(int i=1;i<varNamesFromFile.length;i++) {
                    String varname= varNamesFromFile[i];
                    // Converting original var name to "%varname%"
                    varname = "%"+varname+"%";
                    if(!varNamesList.contains(varname)){
                    	unknownVar.add(varNamesFromFile[i]);
                    }
                }
                String unknownVarString = getAsStringValue(unknownVar);
                return I18N.getMsg("ncm.customtemplate.unknownvar", new Object[]{unknownVarString});
            }
            // If variables are missing from file
            else {
                // Otherwise each template variable has its % signs stripped and is looked up among
                // the headers; absent ones are reported, and null means the file covers them all.
                List missingVar = new ArrayList();

                for(int i = 0;i<varNames.length;i++) {
                    String  findVar   = varNames[i];
                    String  varname = findVar.substring(1, findVar.length()-1);
                    // variable not present in file
                    if(!fileVarList.contains(varname)){
                    	missingVar.add(varname);
                    }
                }
                if(missingVar.size()>0) {
                    String missingVarString = getAsStringValue(missingVar);
                    return I18N.getMsg("ncm.customtemplate.missingvar", new Object[]{missingVarString});
                }
                return null;
            }
        }
        // If the template has no variables
        else {
            // A template with no variables always gets a non-null message, so
            // getHashMapFromTemplateFile rejects any values file for it.
            return I18N.getMsg("ncm.customtemplate.novariablesFound", new Object[0]);
        }

	}
	
	/**
	 * Method to get the comma seperated string from list. Each value will be seperated with a comma. 
	 * @param list
	 * @return String
	 */
	private String getAsStringValue(List list){
		// Joins with "," and no space, for example [x, y] gives "x,y"; an empty list gives an
		// empty string.
		String strValue ="";
		String str = null;
		String orStr = "";
		int len = list.size();
		for(int i=0;i<len;i++){
			str = (String)list.get(i);
			orStr =  i>0?",":"";
			strValue += orStr+str;
		}
		return strValue;
	}
	
}
