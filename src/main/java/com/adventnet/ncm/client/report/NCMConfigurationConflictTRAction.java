package com.adventnet.ncm.client.report;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class NCMConfigurationConflictTRAction  extends TableRetrieverAction {
    private static Logger logger = Logger.getLogger(NCMConfigurationConflictTRAction.class.getName());
    
    /**
     * Adds the conflict filter to any criteria the query already has, so filters set on the view
     * stay in force. If anything here throws, it is logged and rethrown, so the query never runs
     * without the conflict filter.
     */
    public void setCriteria(SelectQuery query , ViewContext viewCtx) {
        
        try {
            Criteria newCriteria = getCriteria(viewCtx);
            
            Criteria existingCriteria = query.getCriteria();
            if (existingCriteria != null) {
                query.setCriteria(existingCriteria.and(newCriteria));
            } else {
                query.setCriteria(newCriteria);
            }
            logger.log(Level.FINEST,"Criteria : {0}",newCriteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while setting criteria in the ConfigurationConflict view ", e);
            throw new RuntimeException("Unable to set criteria for the ConfigurationConflict view", e);
        }
        super.setCriteria(query, viewCtx);
    }

    /**
     * Limits Resources.RESOURCEID to the devices that ReportUtil returns for the CONFLICT_TYPE
     * request parameter; without it the view is not limited.
     */
    private Criteria getCriteria( ViewContext viewCtx) throws Exception {
        
        HttpServletRequest request = viewCtx.getRequest();
        
        String conflictType = request.getParameter("CONFLICT_TYPE");
        logger.log(Level.FINEST,"Request Conflict Type : {0}",conflictType);
        if (conflictType == null) {
            return null;
        }
        
        ReportUtil reputil = ReportUtil.getInstance() ;
        
        Criteria viewCriteria = reputil.getCriteriaFromDB(viewCtx,reputil.getConfigFileTableProperties());
        Criteria leftCri = viewCriteria.getLeftCriteria(); 
        Criteria rightCri = viewCriteria.getRightCriteria(); 
        // Pick the resource sub-criteria (comparator 8) out of the stored view criteria
        Criteria resCriteria = (leftCri != null) && (leftCri.getComparator() == QueryConstants.IN)?leftCri:viewCriteria;
        // When both sides of the stored criteria carry comparator 8, this line runs last, so the
        // right side wins. When neither side does, the whole stored criteria is used.
        resCriteria = (rightCri != null) && (rightCri.getComparator() == QueryConstants.IN)?rightCri:resCriteria;
        
        DataObject dobj = reputil.getConflictDevicesDO(resCriteria,conflictType);
        
        List list = reputil.constructResourceList(dobj);
        
        Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"),list.toArray(new Long[list.size()]),QueryConstants.IN);
        
        return criteria;
    }
        
}
