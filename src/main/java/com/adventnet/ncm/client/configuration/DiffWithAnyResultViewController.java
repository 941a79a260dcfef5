/*
 * Prepares a difference of two configuration texts, each of which may be a stored version or a
 * draft. processPreRendering reads the two identifiers from the request and loads each side
 * through SelectQueryUtils or NCMConfigurationUtil. It turns the FILE_CONTENTS streams into byte
 * arrays and computes the diff with VersionUtils, using each side's resource personality. Results
 * reach the view only as request attributes (DataObject1, DataObject2, DiffContents, PERSONALITY_1
 * and PERSONALITY_2), set before the parent's rendering step runs.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiffWithAnyResultViewController extends DefaultViewController {
	
	public String processPreRendering(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response,
			String viewUrl) throws Exception {
		
		// Both parameters are required; if either is missing, the substring calls below throw and
		// the exception propagates out of this method.
		String diff_id_1 = request.getParameter("DIFF_ID_1");
		String diff_id_2 = request.getParameter("DIFF_ID_2");
		
		// Keeps the text after the first '=': "VERSION_ID=42" gives "42". With no '=', indexOf
		// returns -1, so the start becomes 0 and the whole string is kept.
		String diff_id_1_value = diff_id_1.substring(diff_id_1.indexOf("=") + 1 , diff_id_1.length());
		String diff_id_2_value = diff_id_2.substring(diff_id_2.indexOf("=") + 1 , diff_id_2.length());
		
		
		// A side counts as a version if VERSION_ID appears anywhere in its parameter; any other
		// value is treated as a draft and parsed as an Integer rather than a Long.
		boolean version_id_1_boo = diff_id_1.indexOf("VERSION_ID") > -1 ? true : false;
		boolean version_id_2_boo = diff_id_2.indexOf("VERSION_ID") > -1 ? true : false;
		
		
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
		
		// These are the tables split out per version when both sides come from one combined
		// DataObject; tableList_draft below plays the same role for two drafts.
		List tableList_version = new ArrayList();
		tableList_version.add("NCMVersion");
		tableList_version.add("NCMConfigFileVersion");
		tableList_version.add("NCMConfigFile");
		tableList_version.add("NCMResourceConfigFile");
		tableList_version.add("Resources");
		
		List tableList_draft = new ArrayList();
		tableList_draft.add("NCMDraft");
		tableList_draft.add("NCMDraftVersion");
		tableList_draft.add("NCMVersion");
		tableList_draft.add("NCMResourceDraft");
		tableList_draft.add("Resources");
		
		DataObject dobj = null;
		
		// The four branches cover every combination of the two flags, so exactly one of them runs.
		if(version_id_1_boo && version_id_2_boo){
			//compare version with version
			Long version_id_1 = new Long(diff_id_1_value);
			Long version_id_2 = new Long(diff_id_2_value);
			
			// Both versions come back in one DataObject. The template rows carry only VERSION_ID,
			// so findRow picks out each version, and getDataObject then separates that version's
			// related rows. If both ids are equal, both sides resolve to the same row.
			dobj = selectQueryUtils.getConfigFileDetails(new  Long[]{version_id_1, version_id_2});
			
			Row version1Row = new Row("NCMVersion");
			version1Row.set("VERSION_ID",version_id_1);
				
			Row version2Row = new Row("NCMVersion");
			version2Row.set("VERSION_ID", version_id_2);
			
			version1Row = dobj.findRow(version1Row);
			version2Row = dobj.findRow(version2Row);
		
			DataObject dobj1 = dobj.getDataObject(tableList_version, version1Row);
			DataObject dobj2 = dobj.getDataObject(tableList_version, version2Row);
			
			byte[] contents_1 = VersionUtils.getByteArrayFromStream((InputStream)version1Row.get("FILE_CONTENTS"));
			byte[] contents_2 = VersionUtils.getByteArrayFromStream((InputStream)version2Row.get("FILE_CONTENTS"));
			
			// Each side's resource personality is passed to getDiff together with the raw bytes,
			// left side first, and is also exposed to the view.
			String personality_1 = NCMServerUtil.getPersonality((Long)dobj1.getFirstValue("Resources","RESOURCEID"));
			String personality_2 = NCMServerUtil.getPersonality((Long)dobj2.getFirstValue("Resources","RESOURCEID"));
			
			request.setAttribute("DataObject1",dobj1);
			request.setAttribute("DataObject2",dobj2);
			request.setAttribute("DiffContents",VersionUtils.getDiff(contents_1,contents_2,personality_1,personality_2));
			request.setAttribute("PERSONALITY_1", personality_1);
			request.setAttribute("PERSONALITY_2", personality_2);
			
		}else if(version_id_1_boo && !version_id_2_boo){
			//compare version with draft
			
			Long version_id_1 = new Long(diff_id_1_value);
			Integer draft_id_2 = new Integer(diff_id_2_value);
			
			// In the mixed cases each side is loaded by its own call, so getFirstRow on each
			// single-item result is enough to reach the row that holds FILE_CONTENTS.
			dobj = selectQueryUtils.getConfigFileDetails(new  Long[]{version_id_1});
			DataObject dobj2 = NCMConfigurationUtil.getInstance().getDraftDetails(persistence, new Integer[]{draft_id_2});
			
			Row version1Row = dobj.getFirstRow("NCMVersion");
			Row draft2Row = dobj2.getFirstRow("NCMDraft");
			
			byte[] contents_1 = VersionUtils.getByteArrayFromStream((InputStream)version1Row.get("FILE_CONTENTS"));
			byte[] contents_2 = VersionUtils.getByteArrayFromStream((InputStream)draft2Row.get("FILE_CONTENTS"));

			String personality_1 = NCMServerUtil.getPersonality((Long)dobj.getFirstValue("Resources","RESOURCEID"));
			String personality_2 = NCMServerUtil.getPersonality((Long)dobj2.getFirstValue("Resources","RESOURCEID"));

			
			request.setAttribute("DataObject1",dobj);
			request.setAttribute("DataObject2",dobj2);
			request.setAttribute("DiffContents",VersionUtils.getDiff(contents_1,contents_2,personality_1,personality_2));
			request.setAttribute("PERSONALITY_1", personality_1);
			request.setAttribute("PERSONALITY_2", personality_2);

		}else if(!version_id_1_boo && version_id_2_boo){
			//compare draft with version
			
			Integer draft_id_1 = new Integer(diff_id_1_value);
			Long version_id_2 = new Long(diff_id_2_value);
			
			DataObject dobj1 = NCMConfigurationUtil.getInstance().getDraftDetails(persistence, new Integer[]{draft_id_1});
			DataObject dobj2 = selectQueryUtils.getConfigFileDetails(new Long[]{version_id_2});
			
			Row draft1Row = dobj1.getFirstRow("NCMDraft");
			Row version2Row = dobj2.getFirstRow("NCMVersion");
			
			byte[] contents_1 = VersionUtils.getByteArrayFromStream((InputStream)draft1Row.get("FILE_CONTENTS"));
			byte[] contents_2 = VersionUtils.getByteArrayFromStream((InputStream)version2Row.get("FILE_CONTENTS"));

			String personality_1 = NCMServerUtil.getPersonality((Long)dobj1.getFirstValue("Resources","RESOURCEID"));
			String personality_2 = NCMServerUtil.getPersonality((Long)dobj2.getFirstValue("Resources","RESOURCEID"));

			
			request.setAttribute("DataObject1",dobj1);
			request.setAttribute("DataObject2",dobj2);
			request.setAttribute("DiffContents",VersionUtils.getDiff(contents_1,contents_2,personality_1,personality_2));
			request.setAttribute("PERSONALITY_1", personality_1);
			request.setAttribute("PERSONALITY_2", personality_2);

			
		}else if(!version_id_1_boo && !version_id_2_boo){
			//compare draft with draft
			Integer draft_id_1 = new Integer(diff_id_1_value);
			Integer draft_id_2 = new Integer(diff_id_2_value);
			
			// This follows the same pattern as version against version: one fetch for both drafts,
			// then findRow on DRAFT_ID and getDataObject over the draft tables.
			dobj = NCMConfigurationUtil.getInstance().getDraftDetails(persistence, new Integer[]{draft_id_1,draft_id_2});
			
			Row draft1Row = new Row("NCMDraft");
			draft1Row.set("DRAFT_ID", draft_id_1);
				
			Row draft2Row = new Row("NCMDraft");
			draft2Row.set("DRAFT_ID", draft_id_2);
			
			draft1Row = dobj.findRow(draft1Row);
			draft2Row = dobj.findRow(draft2Row);
		
			DataObject dobj1 = dobj.getDataObject(tableList_draft, draft1Row);
			DataObject dobj2 = dobj.getDataObject(tableList_draft, draft2Row);			
			byte[] contents_1 = VersionUtils.getByteArrayFromStream((InputStream)draft1Row.get("FILE_CONTENTS"));
			byte[] contents_2 = VersionUtils.getByteArrayFromStream((InputStream)draft2Row.get("FILE_CONTENTS"));
			
			String personality_1 = NCMServerUtil.getPersonality((Long)dobj1.getFirstValue("Resources","RESOURCEID"));
			String personality_2 = NCMServerUtil.getPersonality((Long)dobj2.getFirstValue("Resources","RESOURCEID"));
			
			request.setAttribute("DataObject1",dobj1);
			request.setAttribute("DataObject2",dobj2);
			request.setAttribute("DiffContents",VersionUtils.getDiff(contents_1,contents_2,personality_1,personality_2));
			request.setAttribute("PERSONALITY_1", personality_1);
			request.setAttribute("PERSONALITY_2", personality_2);

		}
		
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

}
