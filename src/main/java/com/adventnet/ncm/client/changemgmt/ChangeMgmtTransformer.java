/*
 * Replaces the displayed VALUE of the CONDITION_ID and CHANGE_TYPE_ID columns with a localized
 * label after the default rendering has filled the cell attributes. Codes 1, 2 and 3 each map to
 * one message key, and any other code shows an empty string. Errors are logged instead of thrown.
 */
package com.adventnet.ncm.client.changemgmt;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangeMgmtTransformer extends DefaultTransformer{

    private Logger logger = Logger.getLogger(ChangeMgmtTransformer.class.getName());
    
    public void renderCell(TransformerContext context) {
        try{
            // The default rendering runs first so the rendered attributes map is filled and VALUE
            // can be overwritten afterwards.
            super.renderCell(context);

            TableTransformerContext tableContext = (TableTransformerContext)context;

            HashMap columnProperties = tableContext.getRenderedAttributes();

			String columnAlias =  (String)context.getColumnConfigRow().get("COLUMNALIAS");
			
			if(columnAlias.equals("CONDITION_ID")) {
				// The property is unboxed from Integer, so a null or non-Integer value throws and
				// is logged by the catch block, leaving the default VALUE.
				int condId = (int)(Integer)context.getAssociatedPropertyValue("CONDITION_ID");
				String dispName = "";
				if(condId == 1)
					dispName = I18N.getMsg("ncm.ChangeMgmt.Rule_StartupConfig", new Object[0]);
				else if (condId == 2)
					dispName = I18N.getMsg("ncm.ChangeMgmt.Rule_RunningConfig", new Object[0]);
				else if (condId == 3)
					dispName = I18N.getMsg("ncm.ChangeMgmt.Rule_AnyConfig", new Object[0]);

				columnProperties.put("VALUE", dispName);
			}
			// The same three-way mapping as above, with its own message keys for the kind of
			// change.
			if(columnAlias.equals("CHANGE_TYPE_ID")) {
				int condId = (int)(Integer)context.getAssociatedPropertyValue("CHANGE_TYPE_ID");
				String dispName = "";
				if(condId == 1)
					dispName = I18N.getMsg("jsp.changemgmt.ChangeMgmtAddRule.anyChangedDone", new Object[0]);
				else if (condId == 2)
					dispName = I18N.getMsg("jsp.changemgmt.ChangeMgmtAddRule.unauthorizedChange", new Object[0]);
				else if (condId == 3)
					dispName = I18N.getMsg("jsp.changemgmt.ChangeMgmtAddRule.authorizedChange", new Object[0]);

				columnProperties.put("VALUE", dispName);
			}
        } catch(Exception e){
            logger.log(Level.SEVERE,"Exception in ScheduleTypeTransformer while rendering cell",e);
        }
    }
}
