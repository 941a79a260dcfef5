/*
 * Prepares the page of recent configuration changes for one device. It fetches up to five of the
 * device's newest config versions, pairs each with its previous version, and loads the details of
 * both sides into one map keyed by VERSION_ID. It then puts the pairs, the map, the device's
 * personality and its name on the request. The lists set as VERSION_DISPLAY_ORDER and
 * PREVIOUS_VERSION_ORDER are parallel: the same index gives a version and the one before it.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RecentConfigChangesViewController extends DefaultViewController
{
	private static Logger logger = Logger.getLogger(RecentConfigChangesViewController.class.getName());
	/**
	 * This method is to display the recent configuration changes of a device
	 */
	public String processPreRendering(ViewContext viewContext ,HttpServletRequest request, HttpServletResponse response,String viewurl) throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);

		// RESOURCEID must be a numeric string; a missing value makes new Long throw before any
		// query runs.
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		DataObject recentChangesDO = getRecentChanges(resourceId);
		
		//Get the version ids in display order and in this order, get the previous version id information
		ArrayList mainVersionOrder = new ArrayList();
		ArrayList previousVersionOrder = new ArrayList();
		// A version with no previous version is left out of both lists, which keeps index i paired
		// across them. For example, if 14 has previous 13 and 12 has none, the lists become [14]
		// and [13].
		for(Iterator it = recentChangesDO.get("NCMVersion","VERSION_ID");it.hasNext();)
		{
			Long currentVersionId = (Long) it.next();
			Long previousVersionId = selectQueryUtils.getPreviousVersionId(currentVersionId); 
			if(previousVersionId != null)
			{
				mainVersionOrder.add(currentVersionId);
				previousVersionOrder.add(previousVersionId);
			}
		}
		
		ArrayList tmpArrayList = new ArrayList();
		tmpArrayList.addAll(mainVersionOrder);
		tmpArrayList.addAll(previousVersionOrder);

		// Current ids come first and previous ids after, and an array sized to the exact total is
		// filled in place by toArray. For example, lists [14, 11] and [13, 9] give [14, 11, 13,
		// 9].
		Long [] versionIds = new Long[mainVersionOrder.size()+previousVersionOrder.size()];
		versionIds = (Long []) tmpArrayList.toArray(versionIds);
		HashMap versionDetails = getVersionDetails(versionIds);

		request.setAttribute("VERSION_DISPLAY_ORDER", mainVersionOrder);
		request.setAttribute("PREVIOUS_VERSION_ORDER", previousVersionOrder);
		request.setAttribute("DATA", versionDetails);
		//Get Personality
		Row rpk = new Row("Resources");
		rpk.set("RESOURCEID",resourceId);
		String personality = NCMServerUtil.getPersonality(resourceId);
		// The name is read from the first Resources row that matches the primary key row built
		// above.
		String resourceName = (String) persistence.get("Resources",rpk).getFirstValue("Resources","RESOURCENAME");

		request.setAttribute("PERSONALITY",personality);
		request.setAttribute("RESOURCENAME",resourceName);

		return super.processPreRendering(viewContext, request, response, viewurl);
	}

	/**
	 * Returns a DataObject holding only VERSION_ID values, sorted on TIMESTAMP with the ascending
	 * flag false, and limited by the Range to the first five rows of the result.
	 */
	private DataObject getRecentChanges(Long resourceId) throws Exception
	{
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMVersion"));
		Range first_5_range = new Range(1, 5);//the first 5 versions
		sq.setRange(first_5_range);
		
		sq.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
		sq.addSortColumn(new SortColumn("NCMVersion","TIMESTAMP",false));

		// The two inner joins keep only versions of config files linked to this resource through
		// NCMConfigFileVersion and NCMResourceConfigFile.
		sq.addJoin(new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NCMConfigFileVersion","NCMResourceConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));

		Criteria cri1 = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		// Versions numbered 1 are filtered out in the query, so they never take one of the five
		// places counted by the Range.
		Criteria cri2 = new Criteria(new Column("NCMVersion","VERSION_NO"),new Integer(1),QueryConstants.NOT_EQUAL);

		sq.setCriteria(cri1.and(cri2));
		
		DataObject recentChangesDO = persistence.get(sq);
		return recentChangesDO;
	}
	

	/**
	 * Loads the file type, number, author, time, annotation and contents for every id in
	 * versionIds. It returns them as RecentConfigChangesData objects keyed by VERSION_ID.
	 */
	private HashMap getVersionDetails(Long[] versionIds) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFile"));
		sq.addSelectColumn(new Column("NCMConfigFile","FILE_TYPE"));
		sq.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
		sq.addSelectColumn(new Column("NCMVersion","VERSION_NO"));
		sq.addSelectColumn(new Column("NCMVersion","CHANGED_BY"));
		sq.addSelectColumn(new Column("NCMVersion","TIMESTAMP"));
		sq.addSelectColumn(new Column("NCMVersion","ANNOTATION"));
		sq.addSelectColumn(new Column("NCMVersion","FILE_CONTENTS"));

		sq.addJoin(new Join("NCMConfigFile","NCMConfigFileVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"},Join.INNER_JOIN));
		sq.addJoin(new Join("NCMConfigFileVersion","NCMVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN));

		SortColumn sortColumn1 = new SortColumn(new Column("NCMVersion","VERSION_ID"),false);
		sq.addSortColumn(sortColumn1);
		
		Criteria cri = new Criteria(new Column("NCMVersion","VERSION_ID"),versionIds,QueryConstants.IN);

		sq.setCriteria(cri);

		// getValueAt reads columns by position, so indexes 0 to 6 in the loop below must match the
		// order of the addSelectColumn calls above. Reordering one without the other breaks the
		// casts.
		CVTableModel cvTableModel = NCMServerUtil.getCVModelUsingSQ("RecentConfigChangesGet",sq);
		logger.finest("Recent Config Changes Data " + cvTableModel);

		HashMap toReturn = new HashMap();
		for (int rowCount = 0 ; rowCount < cvTableModel.getRowCount() ; rowCount++)
		{
			String fileType = (String) cvTableModel.getValueAt(rowCount,0);
			Long versionId = (Long) cvTableModel.getValueAt(rowCount,1);
			Integer versionNo = (Integer) cvTableModel.getValueAt(rowCount,2);
			String changedBy = (String) cvTableModel.getValueAt(rowCount,3);
			Timestamp timeStamp = (Timestamp) cvTableModel.getValueAt(rowCount,4);
			String annotation = (String) cvTableModel.getValueAt(rowCount,5);
			// FILE_CONTENTS comes back as an InputStream and is turned into a byte array before
			// being stored on the data object.
			byte [] fileContents = VersionUtils.getByteArrayFromStream((InputStream) cvTableModel.getValueAt(rowCount,6));
			RecentConfigChangesData data = new RecentConfigChangesData(versionId);
			
			data.fileType = fileType;
			data.versionNo = versionNo;
			data.annotation = annotation;
			data.changedBy = changedBy;
			data.timeStamp = timeStamp;
			data.fileContents = fileContents;

			// If one version id appears on more than one joined row, put keeps only the last row's
			// data.
			toReturn.put(versionId,data);
		}
		
		return toReturn;
	}
	

}
