/*
 * Builds a diff of a draft against the version it was based on. The draft id taken from the
 * request selects one data object holding the draft, its base version and its resource. Both
 * contents are read into byte arrays and diffed with the base version first and the draft second.
 * The result goes into request attributes alongside the resource's personality, used for both
 * sides.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDiffWithBaseVersionViewController extends DefaultViewController {

	private static Logger logger = Logger.getLogger(NCMDiffWithBaseVersionViewController.class.getName());

	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {

		logger.log(Level.FINEST, "processPreRendering called in NCMDiffWithBaseVersionViewController");

		Map mp = request.getParameterMap();
		// Parameter map values are String arrays, and only the first DRAFT_ID is used; a missing
		// parameter makes draftIds null and the indexing throws.
		String[] draftIds = (String[])mp.get("DRAFT_ID");
		Integer draftId = new Integer(draftIds[0]);
		logger.log(Level.FINE, "Draft Id : " + draftId);

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
		DataObject dobj = selectQueryUtils.getDraftandBaseVersionDetails(draftId);
		logger.log(Level.FINEST, "Data Object : " + dobj);

		Row draftRow = new Row("NCMDraft");
		draftRow.set("DRAFT_ID", draftId);
		// The requested draft's row is found in the fetched object by its key, while the base
		// version is simply its first NCMVersion row.
		draftRow = dobj.findRow(draftRow);
		Row baseVersionRow = dobj.getFirstRow("NCMVersion");

		byte [] draftContents = VersionUtils.getByteArrayFromStream((InputStream)draftRow.get("FILE_CONTENTS"));
		byte [] baseVerContents = VersionUtils.getByteArrayFromStream((InputStream)baseVersionRow.get("FILE_CONTENTS"));
		// Both sides come from one resource, so the same personality is passed twice to getDiff
		// and both personality attributes.
		String personality = NCMServerUtil.getPersonality((Long)dobj.getFirstValue("Resources","RESOURCEID"));
		request.setAttribute("DataObject", dobj);
		// Base version contents go first and draft contents second, so the diff reads as changes
		// from base to draft.
		request.setAttribute("DiffContents", VersionUtils.getDiff(baseVerContents,draftContents,personality,personality));
		request.setAttribute("PERSONALITY_1",personality);
		request.setAttribute("PERSONALITY_2",personality);
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}
}
