/*
 * Narrows a table retrieval query to the devices behind one row of a count-based inventory report.
 * setCriteria reads the TABLE_DATA request parameter to pick an OS-version or a model drill-down
 * and builds equality criteria from other request parameters. It combines them with the criteria
 * ReportUtil loads for the view and passes the result to ReportUtil.updateCriteria. Only then does
 * it let the superclass apply its own criteria.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMNetInventoryTRAction extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(NCMNetInventoryTRAction.class.getName());

    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            logger.log(Level.INFO,"GraphLinkView updateViewModel is called successfully");
            final HttpServletRequest request = viewCtx.getRequest();
			final ReportUtil reportUtil = ReportUtil.getInstance();
			// The view's stored criteria are loaded from the configured table properties. Each
			// branch ANDs them in last, so a drill-down keeps every filter the report view already
			// had.
			final Criteria viewCriteria = reportUtil.getCriteriaFromDB(viewCtx, reportUtil.getConfigFileTableProperties());
            Criteria newCriteria = null;
            String tableData =request.getParameter("TABLE_DATA");
            // Only these two values build a criteria; any other value, or none, passes a null
            // newCriteria to updateCriteria.
            if("OS_VERSION_TABLE_DATA".equals(tableData)){

                final String osVersion = request.getParameter("OSVERSION");
                final String osType = request.getParameter("OSTYPE");
				final String deviceType = request.getParameter("DEVICE_TYPE");
                // For example, DEVICE_TYPE=Router, OSVERSION=12.4 and OSTYPE=IOS give DISPLAYTYPE
                // = Router AND OSVERSION = 12.4 AND OSTYPE = IOS AND the view criteria.
                newCriteria = new Criteria(new Column("Resources","DISPLAYTYPE"), deviceType, QueryConstants.EQUAL);
				newCriteria = newCriteria.and(new Criteria(new Column("NCMResource","OSVERSION"),osVersion,QueryConstants.EQUAL));
				newCriteria = newCriteria.and(new Criteria(new Column("NCMResource","OSTYPE"),osType,QueryConstants.EQUAL));
                newCriteria = newCriteria.and(viewCriteria);
				
            }else if("MODEL_TABLE_DATA".equals(tableData)){

				final String model = request.getParameter("MODEL");
				final String deviceType = request.getParameter("DEVICE_TYPE");
				// The model branch filters on device type and model only, so OS parameters are
				// ignored here even if the request carries them.
				newCriteria = new Criteria(new Column("Resources","DISPLAYTYPE"),deviceType,QueryConstants.EQUAL);
				newCriteria =newCriteria.and(new Criteria(new Column("NCMResource","MODEL"),model,QueryConstants.EQUAL));
                newCriteria = newCriteria.and(viewCriteria);

            }
            // Any exception above is logged and rethrown, so the report never runs without
            // these criteria.
            reportUtil.updateCriteria(query,newCriteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while setting criteria in the Count based Inventory Report ",e);
            throw new IllegalStateException("Unable to set criteria for the Count based Inventory Report", e);
        }
        // This runs outside the try block, after updateCriteria, so the superclass sees the query
        // already narrowed and is only reached when building the criteria succeeded.
        super.setCriteria(query, viewCtx);
    }

}
