/*
 * Supplies the MYCRITERIA value for SQL views from the request's RESOURCEID parameter, and builds
 * count queries by wrapping the view's SQL.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.view.web.ViewContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SPMSQLViewController extends SqlViewController {
    private static Logger logger = Logger.getLogger(SPMSQLViewController.class.getName());

    /**
     * For the two SPM views the result is the RESOURCEID parameter, such as "42" or "-7".
     * Non-numeric text such as "12a" is replaced by "", and a missing parameter comes back as
     * null. Other views get "", and if anything throws, "1 == 1" is returned. All other variable
     * names go to the superclass.
     */
    public String getVariableValue(ViewContext viewCtx,String variableName) {
        if("MYCRITERIA".equals(variableName) ) {
            try {
                HttpServletRequest request=viewCtx.getRequest();
                String viewName = viewCtx.getModel().getViewName();
                String resourceIdStr = "";
                if(viewName.equals("SPM_DD_View") || viewName.equals("SPM_AssociatedInterface")){
                    resourceIdStr = request.getParameter("RESOURCEID");
                    // The value goes into the SQL text, so only plain numeric ids are let through
                    if(resourceIdStr != null && !resourceIdStr.matches("-?\\d+")){
                        resourceIdStr = "";
                    }
                }
                return resourceIdStr;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while setting criteria in ", e);
            }
            return "1 == 1";
        }
        return super.getVariableValue(viewCtx, variableName);

    }

    public String getCountSQL(ViewContext viewCtx, String sql) throws Exception {
        // The inner SQL becomes a derived table aliased sel, so the count covers whatever rows
        // that SQL returns.
        String countsql="select count(*) from ("+sql+") sel";
        
        return countsql;
    }
}
