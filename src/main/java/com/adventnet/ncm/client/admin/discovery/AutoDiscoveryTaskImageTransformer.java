/*
 * Renders a discovery task's status cell. For INPROGRESS tasks it draws a progress bar from the
 * task's in-memory success, failure and in-progress counts. Once per page it also emits a script
 * that refreshes the sub-view after ten seconds. COMPLETED tasks get a success summary, and any
 * other status shows the HTML-escaped task description. The counts come from MessageBoard, keyed
 * by the row's TASKID as a string.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;

import java.util.HashMap;

/**
 * This is invoked to modify the status of the scheduled tasks.
 * @see com.adventnet.client.components.table.web.DefaultTransformer;
 *
 */
public class AutoDiscoveryTaskImageTransformer extends DefaultTransformer {
    
    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        MessageBoard messageBoardObj = MessageBoard.getInstance();
        
        TableTransformerContext tableContext = (TableTransformerContext)context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String data = (String)tableContext.getPropertyValue();
        
        // Precondition: the row has a TASKID, because its toString is the progress-map key.
        Long taskId=(Long)tableContext.getAssociatedPropertyValue("TASKID");
        String description=(String)tableContext.getAssociatedPropertyValue("DESCRIPTION");
        String taskid=taskId.toString();
        HashMap statusMap = messageBoardObj.getTaskProgress(taskid);
        // A missing key counts as zero, so a task with no progress entries shows 0%.
        int success=0,failure=0,inprogress=0;
        if(statusMap.containsKey("SUCCESS"))
        {
            success = ((Integer)statusMap.get("SUCCESS")).intValue();
        }
        if(statusMap.containsKey("FAILURE"))
        {
            failure = ((Integer)statusMap.get("FAILURE")).intValue();
        }
        if(statusMap.containsKey("INPROGRESS"))
        {
            inprogress = ((Integer)statusMap.get("INPROGRESS")).intValue();
        }
        int completed = success + failure;
        int totalDevice = success + failure + inprogress;
        // Integer division truncates. For example, 2 successes, 1 failure and 3 in progress give 3
        // completed of 6, which is 50%. The zero check avoids dividing by zero when no devices are
        // counted.
        int completedPer = totalDevice > 0 ? (completed*100/totalDevice) : 0;
        // fill is the pixel offset that shifts the bar's background left. It is 300 at 0% and
        // falls linearly, so 50% gives 300 - 150 = 150 and 100% gives 0.
        int fill = 300;
        if(completed>0)
            fill = 300 -(300 * completedPer)/100;
        String columnVariable = "SUFFIX_TEXT";
        if(data.equals("INPROGRESS")){
            
            
            // The page-context flag lets only the first in-progress row on a page emit the refresh
            // script, so several running tasks schedule one refresh rather than one each.
            if(context.getPageContext().getAttribute("ALREADYGENERATED")==null){
                // setTimeout takes milliseconds, so 10000 calls refreshSubView in the parent
                // window after ten seconds, passing this view's unique id.
                String value ="<script>parent.setTimeout('refreshSubView(\""+context.getViewContext().getUniqueId()+"\")',10000);</script>";
                
                columnProperties.put("VALUE",value);//NO I18N
                context.getPageContext().setAttribute("ALREADYGENERATED","true");
            }
            
            columnProperties.put(columnVariable,
                    "<div class='discovery_bar'"+" style='background-position: -"+fill+"px 50%;'>&nbsp;&nbsp;&nbsp;&nbsp;"+completedPer+"%</div>");//No Inte
        }
        else if(data.equals("COMPLETED"))
        {
            // For example, 4 successes out of 5 counted devices gives "4 out of 5 device(s)
            // successfully added." This text is not localized.
            columnProperties.put(columnVariable,"" + success +" out of " + totalDevice + " device(s) successfully added.");//No Inte
        }
        else
        {
            // The description is free text placed into HTML, so it is escaped, and null stays
            // null.
            columnProperties.put(columnVariable,escapeHtml(description));//NO Intel
        }
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
