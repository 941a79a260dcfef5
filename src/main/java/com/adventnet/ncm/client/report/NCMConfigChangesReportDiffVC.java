/*
 * Prepares the diff page for one entry of the config change report. It reads VERSION_ID, looks up
 * the version before it, and has NCMConfigFileDiffViewController load the data objects of both
 * versions into the request before the default pre-rendering runs. A missing or non-numeric
 * VERSION_ID throws NumberFormatException out of processPreRendering, because nothing here catches
 * it.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.client.configuration.NCMConfigFileDiffViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMConfigChangesReportDiffVC extends DefaultViewController {
	
	private static Logger logger = Logger.getLogger(NCMConfigChangesReportDiffVC.class.getName());
	
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		logger.log(Level.FINEST,"processPreRendering called in NCMConfigChangesReportDiffVC");
		String versionId = request.getParameter("VERSION_ID");
		logger.log(Level.FINE, "Version Id : " + versionId);
		
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
		
		Long prevVersionId = selectQueryUtils.getPreviousVersionId(new Long(versionId));
		logger.log(Level.FINE, "Previous Version Id : " + prevVersionId);
		
		// Getting the data objects for the previous and the selected version.
		NCMConfigFileDiffViewController.getIndividualDataObjects(selectQueryUtils, prevVersionId, new Long(versionId), request);
		
		// The older version is shown first and the selected version second.
		logger.log(Level.FINE, "First Version Id : " + prevVersionId);
		logger.log(Level.FINE, "Second Version Id : " + versionId);
		
		// The default pre-rendering runs only after both versions have been placed in the request.
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}
}
