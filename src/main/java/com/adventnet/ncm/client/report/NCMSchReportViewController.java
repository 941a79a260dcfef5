/*
 * Controller for the scheduled-report view. processEventInTxn passes the request and the current
 * account id to ReportUtil.handleDCInfo, and on failure marks the transaction for rollback before
 * sending the response. updateViewModel resolves the customize-data view named in the request. It
 * hands that view the query id and a computed time duration as state parameters and request
 * attributes, then calls the superclass.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMSchReportViewController extends TxnViewController {

	private static Logger logger = Logger.getLogger(NCMCustomizeReportViewController.class.getName());

	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

		try {
			final long accountId = WebClientUtil.getAccountId();
			ReportUtil.getInstance().handleDCInfo(request, accountId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while processing CustomizeData ", e);
			// The error is logged and the transaction is marked for rollback instead of being
			// rethrown, so the response below is still sent.
			NCMClientUtil.markTransactionForRollback();
		}
		return WebViewAPI.sendResponse(request, response, true, null, null);
	}

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {

		final ReportUtil reportUtil = ReportUtil.getInstance();
		final HttpServletRequest request = viewCtx.getRequest();
		reportUtil.getCustomizeReportMap(viewCtx);

		final String parameterTime = request.getParameter("TIME_DURATION");
		// QUERY_ID must be present and numeric; otherwise NumberFormatException propagates out of
		// updateViewModel.
		final Long queryId = new Long(request.getParameter("QUERY_ID"));

		// The map marks the duration as predefined, and the TIME_DURATION parameter is passed
		// through as the predefined key for ReportUtil to turn into the duration string.
		HashMap timeDurationMap = new HashMap();
		timeDurationMap.put("IS_PREDEFINED", new Boolean(true));
		timeDurationMap.put("PREDEFINED_TIME", parameterTime);
		final String timeDuration = reportUtil.getTimeDuration(timeDurationMap);
		String customizeDataViewName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
		// CUSTOMIZE_DATA_VIEWNAME must be present. A leading 12-character "CUSTOMREPORT" prefix is
		// cut off, so "CUSTOMREPORTDeviceView" becomes "DeviceView".
		if(customizeDataViewName.startsWith("CUSTOMREPORT")){
		    customizeDataViewName = customizeDataViewName.substring(12);
		}
		ViewContext newVC = ViewContext.getViewContext(customizeDataViewName, request);
		// The view state holds the query id as a string, while the request attribute below holds
		// it as a Long.
		newVC.setStateParameter("SELECTQUERYID_STR", queryId.toString());
		newVC.setStateParameter("TIME_DURATION", timeDuration);
		request.setAttribute("SELECTQUERYID_STR", queryId);
		request.setAttribute("TIME_DURATION", timeDuration);
		// The superclass runs last, so the state parameters and request attributes are already set
		// when it builds the model.
		super.updateViewModel(viewCtx);
	}
}
