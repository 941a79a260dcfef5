/*
 * Rewrites the Violations cell of a table row after default rendering. The base class renders the
 * cell first. The VALUE attribute is then replaced with an HTML block showing the row's critical,
 * major and warning counts with their icons, or with a plain notice when no critical count is
 * present. Other columns keep the default output.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class DGCompPageInnerTableTransformer extends DefaultTransformer {

	@Override
	public void renderCell(TransformerContext context) throws Exception {
		// Runs first so the put below overrides the default VALUE.
		super.renderCell(context);
		
		TableTransformerContext tableContext = (TableTransformerContext) context;	
		HashMap columnProperties = tableContext.getRenderedAttributes();
		
		HttpServletRequest request= context.getRequest();
		String currentColumn=context.getDisplayName();
		if (currentColumn.equals("Violations")) {
			
			Object criCount=tableContext.getAssociatedPropertyValue("CRITICAL_COUNT");
			
			// Only CRITICAL_COUNT is tested; when it is present, MAJOR_COUNT and WARNING_COUNT are
			// expected to be Integers as well.
			if(criCount != null)
			{

				int criticalCount=0;
				int majorCount=0;
				int warnCount=0;
				
				criticalCount=((Integer)criCount).intValue();
				majorCount=((Integer)tableContext.getAssociatedPropertyValue("MAJOR_COUNT")).intValue();
				warnCount=((Integer)tableContext.getAssociatedPropertyValue("WARNING_COUNT")).intValue();
				
				// Icon paths are prefixed with the context path so they resolve under the web app
				// root; counts 2, 0 and 5 show as "Violations [ 2 0 5]" with an icon before each
				// number.
				String data="<div style='float:right;margin-right:10px;font-size:11px;'>"+
							"<span style='float:left;font-size:11px;'>Violations&nbsp;[&nbsp;</span>"+
							"<img src='"+request.getContextPath()+"/images/critical_ico.gif'>"+
							"<span style='float:left;font-size:11px;'>"+criticalCount+"&nbsp;&nbsp;</span>"+
							"<img src='"+request.getContextPath()+"/images/major_ico.gif'>"+
							"<span style='float:left;font-size:11px;'>"+majorCount+"&nbsp;&nbsp;</span>"+
							"<img src='"+request.getContextPath()+"/images/warning_ico.gif'>"+
							"<span style='float:left;font-size:11px;'>"+warnCount+"]</span>"+
							"</div>";

				columnProperties.put("VALUE",data);
			}
			else{
				columnProperties.put("VALUE","Compliance Data not available");
			}
				
		}
	}
}
