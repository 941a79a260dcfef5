/*
 * Looks up report view definitions through one shared instance that is built on first use.
 * Building the instance fetches a persistence handle and the device chooser helper.
 * getAvailableSchReportTypes selects all columns of NCMViewDC and ViewConfiguration, joined on
 * view name and filtered to view names matching the "*RTab" pattern, and returns them in one
 * DataObject.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Logger;

public class ReportTemplateUtil {
	
	private static Logger logger = Logger.getLogger(ReportTemplateUtil.class.getName());
	
	private static ReportTemplateUtil reportUtils = null;
	
	private static DeviceChooserUtil deviceChooserUtil=null;
	
	private Persistence persistence = null;
	
	public static final String SELECTQUERYID = "SELECTQUERYID_STR";
	
	
	private ReportTemplateUtil() throws Exception{
		
	        persistence = NCMLookupUtil.getInstance().getPersistence();
	        deviceChooserUtil = DeviceChooserUtil.getInstance();

	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards; if the
	 * constructor throws, reportUtils stays null and the next call tries again.
	 */
	public static ReportTemplateUtil getInstance() throws Exception{
		if(reportUtils == null){
			reportUtils = new ReportTemplateUtil();
		}
		return reportUtils;
	}
	
	public DataObject getAvailableSchReportTypes() throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("NCMViewDC"));
		sq.addSelectColumn(new Column("NCMViewDC", "*"));
		sq.addSelectColumn(new Column("ViewConfiguration", "*"));
		// The inner join drops NCMViewDC rows whose VIEW_NAME has no ViewConfiguration row with an
		// equal VIEWNAME.
		sq.addJoin(new Join("NCMViewDC","ViewConfiguration",new String[]{"VIEW_NAME"},new String[]{"VIEWNAME"},Join.INNER_JOIN));
		Criteria criteria = new Criteria(new Column("NCMViewDC", "VIEW_NAME"), "*RTab", QueryConstants.LIKE);
		sq.setCriteria(criteria);
		DataObject dobj = persistence.get(sq);
		logger.finest("Report Template DO "+dobj);	
		return dobj;
	}

}
