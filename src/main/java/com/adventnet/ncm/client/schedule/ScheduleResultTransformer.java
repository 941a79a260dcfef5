/*
 * Renders a schedule row's result cell as a View link whose target depends on the row's FILEPATH
 * value. Users who are neither administrators nor the row's LOGIN_NAME get a link that only pops
 * up a not-authorized alert. Otherwise, a FILEPATH containing BULK_EXECUTION_ID links to the
 * custom template result popup, or to an "info not available" alert when no NCMBulkExecution row
 * matches. Any other path links to the schedule result popup when that file exists under the
 * server home. Exceptions are logged and the cell keeps whatever had been set by then.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ScheduleResultTransformer extends DefaultTransformer {
	private Logger logger = Logger.getLogger(ScheduleResultTransformer.class.getName());
	private static final String FS = System.getProperty("file.separator");
	
	@Override
	public void renderCell(TransformerContext context) {
		try{
			// The default rendering fills the attribute map first, and the branches below only
			// overwrite VALUE or remove LINK and ICON from it.
			super.renderCell(context);
			TableTransformerContext tableContext = (TableTransformerContext) context;
			String link = "";
			
			HttpServletRequest request = tableContext.getRequest();
	        String userName = request.getUserPrincipal().getName();        
	        boolean isAdmin = request.isUserInRole("Administrator");
	        
	        String createdBy = (String) context.getAssociatedPropertyValue("LOGIN_NAME");
	        
	        HashMap columnProperties  = tableContext.getRenderedAttributes();
	        
			// The check compares the principal name with the row's creator name, not login ids.
			if(!isAdmin && !userName.equals(createdBy))
			{	
				link = "<a href='javascript:void(null)' onClick=\"javascript:alert('You are not authorized to view this audit.')\">"
					+ I18N.getMsg("ncm.schedule.SceduleResultTransformer.View")
				+"</a>";
				columnProperties.put("VALUE",link);
			}
			else{
				String value = (String)columnProperties.get("VALUE");
				String resultFilePath = (String) context.getAssociatedPropertyValue("FILEPATH");
				
				// only a result file path or a bulk execution reference has details to view
				if(resultFilePath !=null && !resultFilePath.equals("Not Available") && !resultFilePath.endsWith(".csv"))
				{	
					// The marker is matched anywhere in the path, while the id below is taken as
					// everything after the first 18 characters.
					if (resultFilePath.contains("BULK_EXECUTION_ID"))
					{
						// extract the bulk execution id following the prefix
						String bulkExecutionId = resultFilePath.substring(18, resultFilePath.length());
						// link to the audit page of the BULK EXECUTION ID if the entry exists
						
						List tablelist = new ArrayList();
						tablelist.add("NCMBulkExecution");
						tablelist.add("NCMScriptExecution");
						tablelist.add("NCMConfigUpload");
						
						List optionallist = new ArrayList();
						optionallist.add("NCMScriptExecution");
						optionallist.add("NCMConfigUpload");
						
						Criteria criteria = new Criteria(new Column("NCMBulkExecution", "EXECUTION_ID"),bulkExecutionId,QueryConstants.EQUAL);
						
						// NCMScriptExecution and NCMConfigUpload are optional tables, so only the
						// NCMBulkExecution row decides which link is built.
						DataObject exeDO = NCMLookupUtil.getInstance().getPersistence().get(tablelist, optionallist, criteria);
						if (exeDO.containsTable("NCMBulkExecution"))
						{
							String status = (String) exeDO.getFirstValue("NCMBulkExecution","STATUS");
							value = "<a href='javascript:void(null)' onClick=\"window.open('CustomTemplateResultView.cc?EXECUTION_ID="+bulkExecutionId
									+"','customtemplateresult','width=700,height=550,scrollbars=no')\"><img src='"
									+ request.getContextPath()+"/images/show_details.gif'>"
									+ I18N.getMsg("ncm.schedule.SceduleResultTransformer.View")+"</a>";
						}else{
							value = "<a href='javascript:void(null)' onClick=\"javascript:alert('Execution info not available');\"><img src='"+request.getContextPath()
							+ "/images/show_details.gif'>"
							+ I18N.getMsg("ncm.schedule.SceduleResultTransformer.View")+"</a>";
				  			
						}
						columnProperties.put("VALUE",value);
					}
					else 
					{
						// other schedule types keep a result file under the server home
						// link it only if the file exists
						File file = new File(NCMServerUtil.SERVER_HOME+FS+resultFilePath);
						
						// If the file is missing, VALUE keeps its default text, but LINK and ICON
						// are still removed below.
						if(file.exists())
						{
							link = "<a href='javascript:void(null)' onClick=\"window.open('scheduleresult.de?FileName="+resultFilePath
							+"','scheduleresult','width=800,height=550,scrollbars=yes')\"><img src='"
							+ request.getContextPath()+"/images/show_details.gif'>"
							+ I18N.getMsg("ncm.schedule.SceduleResultTransformer.View")+"</a>";
							
							columnProperties.put("VALUE",link);
						}
					}
					
					// remove the <a> tag of Audit column 
					columnProperties.remove("LINK");
		  			
					// Runs after both the bulk and file branches, so any path that reaches this
					// block loses the column's default anchor and icon.
					columnProperties.remove("ICON");				
				}
			}
		}catch(Exception e){
			// The exception does not leave renderCell, so a failing row is rendered with the
			// attributes set before the failure.
			logger.log(Level.SEVERE,"Exception in ScheduleResultTransformer while rendering cell",e);
		}
	}
}
