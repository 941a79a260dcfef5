/*
 * Filters the backup status table by backup outcome, within the resource scope stored for the
 * view. getCriteria reads the stored view criteria, picks out its IN (resource) part, and ANDs it
 * with a BACKUP_STATUS test chosen by BACKUP_TYPE. setCriteria ANDs that result onto any existing
 * query criteria. Errors are logged, and the base setCriteria is always called.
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

public class NCMBackupStatusTRAction  extends TableRetrieverAction {
	
	private static Logger logger = Logger.getLogger(NCMBackupStatusTRAction.class.getName());
	
	public void setCriteria(SelectQuery query,ViewContext viewCtx){
		try{
			Criteria newCriteria = getCriteria(viewCtx);
			Criteria existingCriteria = query.getCriteria();
			if (existingCriteria != null) {
				query.setCriteria(existingCriteria.and(newCriteria));
			} else {
				query.setCriteria(newCriteria);
			}
			logger.log(Level.FINEST, "Criteria : {0}", newCriteria);
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception while setting criteria in the BackupStatusTable view ",e);
		}
		super.setCriteria(query,viewCtx);
	}
	
	private Criteria getCriteria(ViewContext viewCtx) throws Exception {
		HttpServletRequest request = viewCtx.getRequest();
		String backupType = request.getParameter("BACKUP_TYPE");
		logger.log(Level.FINEST, "Request Conflict Type : {0}", backupType);
		ReportUtil reputil = ReportUtil.getInstance();
		Criteria viewCriteria = reputil.getCriteriaFromDB(viewCtx, reputil.getConfigFileTableProperties());
		Criteria leftCri = viewCriteria.getLeftCriteria();
		Criteria rightCri = viewCriteria.getRightCriteria();
		// pick the resource (IN) criteria out of the stored view criteria
		Criteria resCriteria = leftCri !=null  && leftCri.getComparator() == QueryConstants.IN ? leftCri : viewCriteria;
		// When both sides are IN criteria, the right side wins because it is checked last.
		resCriteria = rightCri !=null  && rightCri.getComparator() == QueryConstants.IN ? rightCri : resCriteria;
		
		Criteria criteria = null;
		// A missing BACKUP_TYPE throws NullPointerException here, which setCriteria catches,
		// leaving the query's criteria unchanged.
		if(backupType.equals("BACKEDUP")){
			criteria = new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), "SUCCESS", QueryConstants.EQUAL);
		}
		// For example, NOTBACKEDUP keeps the rows whose status is anything other than SUCCESS,
		// including every failure state.
		if(backupType.equals("NOTBACKEDUP")){
			criteria = new Criteria(new Column("NCMBackupStateHolder", "BACKUP_STATUS"), "SUCCESS", QueryConstants.NOT_EQUAL);
		}
		return resCriteria.and(criteria);
	}

}
