/*
 * Post-processes table cells after the default rendering: a FILE_TYPE value becomes a localized
 * Running or StartUp label, and a DESCRIPTION of "Not Available" becomes its localized text, while
 * other values pass through unchanged.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LabelViewTransformer extends DefaultTransformer
{
		
	private Logger logger = Logger.getLogger(LabelViewTransformer.class.getName());
	
	public void renderCell(TransformerContext context) {
	        
	    try {
			// The default rendering must run first because it fills the VALUE entry that the
			// branches below read and overwrite.
			super.renderCell(context);
			String columnAlias=null;
			final TableTransformerContext tableContext = (TableTransformerContext) context;
			HashMap colRenderingProps = tableContext.getRenderedAttributes();
			columnAlias=(String) context.getColumnConfigRow().get("COLUMNALIAS");
			String fileType = null;
			String desc = null;
			String value = null;
			if(columnAlias.equals("FILE_TYPE"))
			{	
				fileType = (String)colRenderingProps.get("VALUE");
				value = "jsp.commonstr.Running";
				// Any FILE_TYPE other than exactly "Startup", including "startup", is shown as
				// Running.
				if(fileType.equals("Startup"))
				{
					value = "jsp.commonstr.StartUp";
				}
				colRenderingProps.put("VALUE", I18N.getMsg(value));
			}
			
			if(columnAlias.equals("DESCRIPTION"))
			{
				desc=(String)colRenderingProps.get("VALUE");
				value = "";
				if(desc.equals("Not Available"))
				{
					value = "jsp.commonstr.NotAvailable";
					colRenderingProps.put("VALUE", I18N.getMsg(value));
				}
			}
		} 
	    catch (Exception e) {
	    	// Any failure, such as a missing value, is only logged, leaving whatever the default
	    	// rendering produced.
	    	logger.log(Level.SEVERE,"Exception in ScheduleTypeTransformer while rendering cell",e);
		}	        
	}	
	
}
