/*
 * Fills the request-type column of the approval request table. After default rendering, the cell's
 * VALUE becomes DownloadRequestUtil's source text for REQUEST_TYPE plus " Upload", and "Schedule"
 * is shown as "Scheduled Custom Template Upload".
 */
package com.adventnet.ncm.client.approval;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;

import java.util.HashMap;

public class ApprovalRequestTransformer extends DefaultTransformer
{
	public void renderCell(TransformerContext context) throws Exception 
	{
		// Runs first so the VALUE written below replaces the default one.
		super.renderCell(context);

		TableTransformerContext tableContext = (TableTransformerContext)context;
		HashMap columnProperties = tableContext.getRenderedAttributes();		

		String requestType = (String) tableContext.getAssociatedPropertyValue("REQUEST_TYPE");

		String value = DownloadRequestUtil.getInstance().getSourceValue(requestType);
		if(value.equals("Schedule")){
			value = "Scheduled Custom Template";
		}
		value = value + " Upload";
		columnProperties.put("VALUE",value);

	}

}
