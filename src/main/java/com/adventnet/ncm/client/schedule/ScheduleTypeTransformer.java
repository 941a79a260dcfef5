/*
 * Replaces raw schedule values in the TASK_TYPE and RECURRENCE_TYPE columns with localized display
 * text, choosing the branch by the column's COLUMNALIAS after the default rendering. Failures are
 * logged and leave VALUE as the default rendering set it.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleTypeTransformer extends DefaultTransformer {
	private Logger logger = Logger.getLogger(ScheduleTypeTransformer.class.getName());
	
	@Override
	public void renderCell(TransformerContext context) {
		try{
			super.renderCell(context);
			TableTransformerContext tableContext = (TableTransformerContext) context;
		
		    HashMap columnProperties = tableContext.getRenderedAttributes();
		    String columnAlias = (String)context.getColumnConfigRow().get("COLUMNALIAS");
		    
		    if(columnAlias.equals("TASK_TYPE")){
		    	String taskType = (String) context.getAssociatedPropertyValue("TASK_TYPE");
		    	if(taskType!=null){
		    		// The stored task type is mapped to a message key by ScheduleUtils, and I18N
		    		// then resolves that key. A null task type leaves the cell as rendered.
		    		taskType =  ScheduleUtils.getScheduleTaskTypeDisplayName(taskType);
		    		taskType = I18N.getMsg(taskType);
		    		columnProperties.put("VALUE",taskType);
		    	}
		    }
		    
		    if(columnAlias.equals("RECURRENCE_TYPE")){
		    	String recurrenceType = (String) context.getAssociatedPropertyValue("RECURRENCE_TYPE");
		    	// A null recurrence value throws here and ends in the catch with VALUE unchanged.
		    	if(recurrenceType.equals("Hourly")){
		    		recurrenceType = I18N.getMsg("jsp.schedule.RecurrencePatternComp.Hourly");
		    	}
		    	else if(recurrenceType.equals("Daily")) {
		    		recurrenceType = I18N.getMsg("jsp.schedule.RecurrencePatternComp.Daily");
		    	}
		    	else if(recurrenceType.equals("Monthly")) {
		    		recurrenceType = I18N.getMsg("jsp.schedule.RecurrencePatternComp.Monthly");
		    	}
		    	else if(recurrenceType.equals("Once Only")) {
		    		recurrenceType = I18N.getMsg("jsp.schedule.RecurrencePatternComp.Once");
		    	}
		    	else if(recurrenceType.equals("Weekly")) {
		    		recurrenceType = I18N.getMsg("jsp.schedule.RecurrencePatternComp.Weekly");
		    	}
		    	// Stored text other than the five known patterns is written back as it is, without
		    	// translation.
		    	columnProperties.put("VALUE",recurrenceType);
		    }
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception in ScheduleTypeTransformer while rendering cell",e);
		}
	}
}
