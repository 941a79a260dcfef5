/*
 * Narrows the operation audit table to a time window. It names NCMOperationAudit.EXECUTEDON as the
 * time column, asks ReportUtil for the matching criteria, and ANDs that onto whatever criteria the
 * query already holds before the base retriever runs.
 */
package com.adventnet.ncm.client.audit;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.client.report.ReportUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMOperationAuditTRA extends TableRetrieverAction {

    private static Logger logger = Logger.getLogger(NCMOperationAuditTRA.class.getName());

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        String viewName = viewCtx.getModel().getViewName();
        try {
            Properties prop = new Properties();
            prop.setProperty("TIME_CRITERIA_TABLE_NAME", "NCMOperationAudit");
            prop.setProperty("TIME_CRITERIA_COLUMN_NAME", "EXECUTEDON");

            // The two properties set above tell ReportUtil which table and column the time filter
            // applies to.
            Criteria newCriteria = ReportUtil.getInstance().getCriteriaFromDB(viewCtx, prop);
            Criteria existingCriteria = query.getCriteria();
            if (existingCriteria != null) {
                query.setCriteria(existingCriteria.and(newCriteria));
            } else {
                query.setCriteria(newCriteria);
            }

            logger.log(Level.FINEST, "Criteria : {0}", query.getCriteria());
        } catch (Exception e) {
            // On failure the query keeps its earlier criteria, so the table is not filtered by
            // time, and the base setCriteria below still runs.
            logger.log(Level.FINEST, "Exception while setting criteria for Viewname={0} in NCMOperationAuditTRA : {1}", new Object[] { viewName, e });
        }

        super.setCriteria(query, viewCtx);
    }

}
