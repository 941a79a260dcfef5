/*
 * Renders the execution-result table of custom template runs. For every cell it fetches the
 * execution's per-status device counts by EXECUTION_ID. The STATUS column becomes a progress bar
 * with a delayed refresh while in progress, a success count when completed, or an interruption
 * notice otherwise. The TEMPLATE_NAME column gets an icon for command-line, advanced or
 * file-transfer templates.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

import java.util.ArrayList;
import java.util.HashMap;

public class ExecutionResultImageTransformer extends DefaultTransformer {

	private static java.util.logging.Logger logger = java.util.logging.Logger
			.getLogger(ExecutionResultImageTransformer.class.getName());

	@Override
	public void renderCell(TransformerContext context) throws Exception {
		super.renderCell(context);

		TableTransformerContext tableContext = (TableTransformerContext) context;
		HashMap columnProperties = tableContext.getRenderedAttributes();
		String data = (String) tableContext.getPropertyValue();
		Long executionId = (Long) tableContext.getAssociatedPropertyValue("EXECUTION_ID");
		// This lookup runs for every cell of the row, not only for the STATUS column.
		HashMap statusMap = CustomTemplateUtil.getInstance().getExecutionResultInfo(executionId);
		String columnAlias = (String) context.getColumnConfigRow().get(
				"COLUMNALIAS");
		if (columnAlias.equals("STATUS")) {
			// A status missing from the map counts as zero devices.
			int success = 0, interrupted = 0, inprogress = 0;
			if (statusMap.containsKey("COMPLETED")) {
				success = (Integer) statusMap.get("COMPLETED");
			}
			if (statusMap.containsKey("INTERRUPTED")) {
				interrupted = (Integer) statusMap.get("INTERRUPTED");
			}

			if (statusMap.containsKey("INPROGRESS")) {
				inprogress = (Integer) statusMap.get("INPROGRESS");
			}
			HashMap resultMap = new HashMap();

			// Interrupted devices count as completed for the percentage. For example, with 6
			// completed, 2 interrupted and 2 in progress, the result is 8 of 10, which is 80%.
			int completed = success + interrupted;
			int totalDevice = success + interrupted + inprogress;

			// no device counts yet: show 0% instead of dividing by zero
			int completedPer = totalDevice > 0 ? (completed * 100) / totalDevice : 0;

			// The bar is 300 px wide and shifted left by the unfilled part. At 80% the fill is 300
			// - 240 = 60, so the background sits at -60px. With nothing completed it stays at
			// -300px, which shows an empty bar.
			int fill = 300;
			int failureCount= 0;
			if (completed > 0) {
				fill = 300 - ((300 * completedPer) / 100);
			}
			String columnVariable = "SUFFIX_TEXT";
			if (data.equals("INPROGRESS")) {
				String reloadScript = "";
				// The page-scoped flag emits the refresh script only once per page, even when
				// several rows are in progress. That script reloads this sub-view after 10000 ms.
				if (context.getPageContext().getAttribute("ALREADYGENERATED") == null) {
				reloadScript = "<script>" 
					+ "parent.setTimeout('refreshSubView(\"" + context.getViewContext().getUniqueId() + "\")',10000);" + "</script>";
				context.getPageContext().setAttribute("ALREADYGENERATED","true");
				}
				columnProperties.put(
					columnVariable,reloadScript
						+ "<div class='discovery_bar' style='background-position: -"
						+ fill + "px 50%;'>&nbsp;&nbsp;&nbsp;&nbsp;"
						+ completedPer + "%</div>");
			} else if (data.equals("COMPLETED")) {
				resultMap = CustomTemplateUtil.getInstance().getDevicesExecutionStatus(executionId,true);
				ArrayList al = (ArrayList) resultMap.get("FAILURE_LIST");				
				failureCount = al.size();
				// Failed devices are taken out of the completed count. For example, 6 completed
				// with 1 failure among 10 devices reads "5 out of 10 device(s) executed
				// successfully."
				success -= failureCount;
				
				columnProperties.put(columnVariable,
						"" + success +" out of " +totalDevice+ " device(s) executed successfully."); 
			
			} else {
				// Any status other than INPROGRESS or COMPLETED is reported as interrupted by a
				// server restart.
				String description = "Execution is interrupted due to server restart.";
				columnProperties.put(columnVariable,
						description);
			}
		} else if (columnAlias.equals("TEMPLATE_NAME")) {
			 String value = (String) columnProperties.get("VALUE");
			 String icon = (String) CustomTemplateUtil.TYPE_IMAGE_MAP.get("COMMAND_LINE_MODE"); 
			 // A null VALUE means the row has no command template name. The name is then taken
			 // from TEMPLATE_NAME_UPLOAD and the file-transfer icon is used. Otherwise the
			 // command-line icon is used, or the advanced icon when IS_ADVANCED is true.
			 if(value == null){
				 value = (String) context.getAssociatedPropertyValue("TEMPLATE_NAME_UPLOAD");
				 columnProperties.put("VALUE",value);
				 icon = (String) CustomTemplateUtil.TYPE_IMAGE_MAP.get("TFTP_FILE_TRANSFER_MODE"); 
			 }else{
				 boolean isAdv = (Boolean) context.getAssociatedPropertyValue("IS_ADVANCED"); 
				 if(isAdv){
					 icon = (String) CustomTemplateUtil.TYPE_IMAGE_MAP.get("ADVANCED_COMMAND_LINE_MODE"); 
				 }
			 }
			columnProperties.put("ICON", icon);
		}
	}
}
