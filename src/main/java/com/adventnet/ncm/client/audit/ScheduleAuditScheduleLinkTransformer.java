/*
 * Clears the schedule link in schedule audit table cells whose row carries no
 * SCHEDULE_SCHEDULE_ID, so entries without a schedule show no link. Rows with an id keep the link
 * the default transformer built, and errors are only logged.
 */
package com.adventnet.ncm.client.audit;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleAuditScheduleLinkTransformer extends DefaultTransformer {

    private Logger logger = Logger.getLogger(ScheduleAuditScheduleLinkTransformer.class.getName());

    public void renderCell(final TransformerContext context) {
        try {
            super.renderCell(context);
            final TableTransformerContext tableContext = (TableTransformerContext) context;
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            Long scheduleId = (Long) context.getAssociatedPropertyValue("SCHEDULE_SCHEDULE_ID");
            // This runs after super.renderCell, so the null replaces any link that call put in the
            // rendered attributes.
            if (scheduleId == null) {
                columnProperties.put("LINK", null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in ScheduleAuditScheduleLinkTransformer while rendering cell", e);
        }
    }
}
