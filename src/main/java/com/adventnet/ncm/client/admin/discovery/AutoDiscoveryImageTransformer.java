/*
 * Replaces a discovered device's status cell with an icon and a label, written to the VALUE
 * attribute. Final success and failure map to localized words and matching images. An in-progress
 * row is graded by which of the ping, resource-info and hardware stages has moved past
 * "notstarted", checking the latest stage first.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
* AutoDiscoveryImageTransformer which prints the image of the status of Discovered device
* as inprogress,success or failure.
*/
public class AutoDiscoveryImageTransformer extends DefaultTransformer {
    
    @Override
    public void renderCell(TransformerContext context) throws Exception {
        super.renderCell(context);
        // The request is used only for the context path, so image URLs resolve under the web
        // application's deployed path.
        HttpServletRequest request=context.getRequest();
        TableTransformerContext tableContext = (TableTransformerContext)context;
        HashMap columnProperties = tableContext.getRenderedAttributes();
        String data = (String)tableContext.getPropertyValue();
        tableContext.getPropertyName();
        
        String value = "";
        String pingStatus=(String)tableContext.getAssociatedPropertyValue("PINGSTATUS");
        String resourceInfo=(String)tableContext.getAssociatedPropertyValue("RESOURCEINFOPOPULATION");
        String hardwareInfo=(String)tableContext.getAssociatedPropertyValue("HARDWAREPOPULATION");
        String discoveryStatus=(String)tableContext.getAssociatedPropertyValue("DISCOVERYSTATUS");
        String columnVariable = "SUFFIX_TEXT";
        String icon ="";
        // Precondition: DISCOVERYSTATUS is non-null, and for in-progress rows so are the three
        // stage columns reached. Comparisons ignore case.
        if(discoveryStatus.equalsIgnoreCase("success"))
        {
            value=I18N.getMsg("jsp.commonstr.Success", new Object[0]);
            icon=request.getContextPath()+"/images/icon_csh_success.gif";
            
        }
        else if(discoveryStatus.equalsIgnoreCase("failure"))
        {
            value=I18N.getMsg("jsp.commonstr.Failure", new Object[0]);
            icon=request.getContextPath()+"/images/icon_csh_failed.gif";
            
        }
        else if(discoveryStatus.equalsIgnoreCase("inprogress")){
            // The stages are checked from last to first. Once hardware population has started, the
            // row shows success even though discovery is still in progress. For example, ping
            // done, resource info started and hardware "notstarted" gives the 75% image.
            if(!hardwareInfo.equalsIgnoreCase("notstarted"))
            {
                value=I18N.getMsg("jsp.commonstr.Success", new Object[0]);
                icon=request.getContextPath()+"/images/icon_csh_success.gif";
            }
            else if(!resourceInfo.equalsIgnoreCase("notstarted"))
            {
                icon=request.getContextPath()+"/images/inprogressnew_75.gif";//NO I18N
                value=" 75%";//NO I18N
            }
            else if(!pingStatus.equalsIgnoreCase("notstarted"))
            {
                icon=request.getContextPath()+"/images/inprogressnew_50.gif";//NO I18N
                value=" 50%";//NO I18N
            }
            else if(pingStatus.equalsIgnoreCase("notstarted"))
            {	
                icon=request.getContextPath()+"/images/inprogressnew_0.gif";//NO I18N 
                value=" 0%";//NO I18N
		
            }
        }
      
        
        // If DISCOVERYSTATUS is none of the three handled values, icon and value stay empty, which
        // yields an img with an empty src and no label.
        icon = "<img src='" + icon +"'>";
        
         // SUFFIX_TEXT is cleared so that this cell carries only the VALUE markup.
         columnProperties.remove(columnVariable);
        columnProperties.put("VALUE","<table width='70px'><tr><td>"+icon+"</td><td>"+value+"</td></tr></table>");//NO I18N
    }
}
