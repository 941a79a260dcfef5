/*
 * Adjusts cells in the custom reports list after the default rendering. For the
 * COMP_CUSTOMREPORTID column, the rendered value becomes a report type label. For the eight
 * built-in report names, other cells are blanked, the edit and delete icons are swapped for
 * disabled ones, and the link is removed. Any exception is logged at SEVERE, and the cell keeps
 * whatever attributes were set before the failure.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportsTransformer extends DefaultTransformer {

	
	private Logger logger=Logger.getLogger(CustomReportsTransformer.class.getName());
	
	/**
	 * @see com.adventnet.client.components.table.web.DefaultTransformer#renderCell(TransformerContext)
	 */
	public void renderCell(TransformerContext context) {
		
		try{
			// A null alias throws at the equals call below, and the catch swallows it.
			String columnAlias=(String)context.getColumnConfigRow().get("COLUMNALIAS");
			ViewContext vc = context.getViewContext();
			vc.getRequest();
			List defaultReportNamesList=new ArrayList();
			defaultReportNamesList.add("Cisco Router General Properties");
			defaultReportNamesList.add("Cisco Router Chassis Details");
			defaultReportNamesList.add("Cisco Switch General Properties");
			defaultReportNamesList.add("Cisco Switch Chassis Details");
			defaultReportNamesList.add("NetScreen Firewall General Properties");
			defaultReportNamesList.add("NetScreen Firewall Chassis Details");
			defaultReportNamesList.add("CiscoIOSPolicy report for CiscoRouters");
			defaultReportNamesList.add("SOXPolicy report for CiscoSwitches");
			
			
			
			// The default rendering must run first, because it fills the rendered attributes map
			// that the code below overwrites.
			super.renderCell(context);
			TableTransformerContext tableContext=(TableTransformerContext)context;
			HashMap columnProperties=tableContext.getRenderedAttributes();
			
			//if column alias is COMP_CUSTOMREPORTID then display the column value as Hardware Inventory
			//if column value is null, else display as Compliance 
			if(columnAlias.equals("COMP_CUSTOMREPORTID")){
				// The label is chosen by presence alone: a null value becomes "Hardware
				// Inventory", and any non-null value, even an empty one, becomes "Compliance".
				String value=(String)columnProperties.get("VALUE");
				if(value==null){
					columnProperties.put("VALUE","Hardware Inventory");
				}else{
					columnProperties.put("VALUE","Compliance");
				}
			}else{
				//default reports get disabled edit/delete icons and no link
				String reportName=(String)context.getAssociatedPropertyValue("CUSTOMREPORTNAME");
				// The match is an exact string comparison on CUSTOMREPORTNAME, so any report with
				// one of these names is treated as built-in.
				if(defaultReportNamesList.contains(reportName)){
					columnProperties.put("VALUE","");
					if(columnAlias.equals("CUSTOMREPORTID1")){
						columnProperties.put("ICON","/images/edit_disabled_ico.gif");
					}else if(columnAlias.equals("CUSTOMREPORTID2")){
						columnProperties.put("ICON","/images/delete_disabled_icon.gif");
					}
					// A null LINK leaves the blanked cell with nothing to click.
					columnProperties.put("LINK",null);
					 
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in CustomReportsTransformer while rendering cell",e);
		}
			
	}

	
}
