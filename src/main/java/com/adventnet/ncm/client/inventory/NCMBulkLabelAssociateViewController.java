/*
 * Lets a user apply a label to the latest stored configuration version of each selected resource.
 * When the view is built, updateViewModel reads the RESOURCEID parameters and
 * setAttributesInContext puts resource names, ids and every NCMLabel row on the request for the
 * form to render. When the form is submitted, processEventInTxn finds the newest version of every
 * configuration file of the posted resources and can create a new label. For each such version it
 * then either moves an existing assignment of the label to that version or adds a new one. Any
 * exception adds a failure message and marks the transaction for rollback, so the label changes
 * are kept or dropped together.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMBulkLabelAssociateViewController extends TxnViewController
{

	private static Logger logger = Logger.getLogger(NCMBulkLabelAssociateViewController.class.getName());
	private static final String PARAMETER_RESOURCEID = "RESOURCEID";

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception
	{
		// The RESOURCEID values are parsed and put on the request before super.updateViewModel
		// runs, so the attributes exist when the view model is built; with no RESOURCEID parameter
		// the servlet API returns null and getAsList fails.
		HttpServletRequest request = viewCtx.getRequest();
		List resourceIds = getAsList(request.getParameterValues(PARAMETER_RESOURCEID));
		setAttributesInContext(request, resourceIds);
		super.updateViewModel(viewCtx);
	}
	
	@Override
        public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
        {
                // Ids come from the submitted resourceIdslist parameter rather than RESOURCEID;
                // the success key and flag are defaults that the catch block replaces on any
                // exception.
                List resourceIds = getAsList(request.getParameterValues("resourceIdslist"));
                String msgKey = "ncm.LabelingCurrentConfigSuccess";
                boolean isSuccessMsg = true;
                String labelName = null;
                try
                {
                        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			// Selects NCMVersion.VERSION_ID by walking NCMConfigFile to NCMResourceConfigFile,
			// then to every NCMConfigFileVersion of that file and its NCMVersion row;
			// NCMConfigFileMaxVersion is joined on FILE_ID so the criteria can keep only the
			// highest version.
			SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFile"));
			sq.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
			
			Join join1 = new Join("NCMConfigFile","NCMResourceConfigFile",new String[] {"FILE_ID"},new String[] {"FILE_ID"},Join.INNER_JOIN) ;
                       	sq.addJoin(join1);

			Join join2 = new Join("NCMResourceConfigFile","NCMConfigFileVersion",new String[] {"FILE_ID"}, new String[] {"FILE_ID"}, Join.INNER_JOIN);
			sq.addJoin(join2);

			Join join3 = new Join("NCMConfigFileVersion","NCMVersion",new String[] {"VERSION_ID"},new String[] {"VERSION_ID"},Join.INNER_JOIN);
                   	sq.addJoin(join3);

			Join join4 = new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[] {"FILE_ID"},new String[] {"FILE_ID"},Join.INNER_JOIN) ;
                    	sq.addJoin(join4);

			// This left join does not filter anything, so files without a baseline row still
			// match.
			Join join5 = new Join("NCMConfigFileVersion","NCMConfigFileBaselineVersion",new String[] {"FILE_ID","VERSION_ID"}, new String[] {"FILE_ID","VERSION_ID"}, Join.LEFT_JOIN);
			sq.addJoin(join5);

			// Rows must belong to one of the posted resources and have VERSION_ID equal to
			// MAX_VERSION_ID, so each file contributes only its latest version, e.g. a file with
			// versions 3, 4 and 5 and max 5 yields only 5.
			Criteria cri = new Criteria(new Column("NCMResourceConfigFile","RESOURCEID"),(Long[])resourceIds.toArray(new Long[resourceIds.size()]),QueryConstants.IN);
			Criteria cri1 = new Criteria(new Column("NCMVersion","VERSION_ID"), new Column("NCMConfigFileMaxVersion", "MAX_VERSION_ID"), QueryConstants.EQUAL);

                        sq.setCriteria(cri.and(cri1));
			DataObject dataObject1 = persistence.get(sq);
			

			// Each latest version id collected here is labelled by the loop below.
			List<Long> backedVersionIds = new ArrayList();
			Iterator it = dataObject1.getRows("NCMVersion");
			while(it.hasNext())
			{
				Row row = (Row)it.next();
				backedVersionIds.add((Long)row.get("VERSION_ID"));
			}

                        labelName = request.getParameter("LABEL_NAME");

			Long versionId = null;
			for(int i=0; i<backedVersionIds.size(); i++)
			{	
				versionId = backedVersionIds.get(i);
				logger.log(Level.FINE,"Version Id : "+versionId);

				// On the first pass with the choice "New Label", an NCMLabel row is inserted from
				// NEW_LABEL_NAME and DESCRIPTION and labelName is replaced by the new name, so
				// later passes skip this branch and reuse that label.
				if(labelName.equals("New Label"))
                		{
                			String description = request.getParameter("DESCRIPTION");
                			labelName = request.getParameter("NEW_LABEL_NAME");

                			Row row = new Row("NCMLabel");
                			row.set("LABEL_NAME", labelName);
                			row.set("DESCRIPTION", description);
                			DataObject dobj = persistence.constructDataObject();
                			dobj.addRow(row);
                			persistence.add(dobj);
                		}

                		// Reads the version row by VERSION_ID to learn its FILE_ID, because label
                		// assignments are looked up per file and label.
                		Row configFileVersionRow = new Row("NCMConfigFileVersion");
				configFileVersionRow.set("VERSION_ID",versionId);
				DataObject dObj = persistence.get("NCMConfigFileVersion",configFileVersionRow);
                		Long fileId = (Long)dObj.getFirstValue("NCMConfigFileVersion","FILE_ID");
				logger.log(Level.FINE,"File Id : "+fileId);

		                // Resolves the label id by name; this also finds a label inserted earlier
		                // in the same loop and transaction.
		                Criteria criteria = new Criteria(new Column("NCMLabel","LABEL_NAME"),labelName,QueryConstants.EQUAL);
                		dObj = persistence.get("NCMLabel",criteria);
                		Integer labelId = (Integer) dObj.getFirstValue("NCMLabel","LABEL_ID");
				logger.log(Level.FINE,"Label Id : "+labelId);

                		// Fetches any existing assignment of this label to this file, plus a
                		// baseline row sharing that file and version; the left joins let the
                		// baseline part be absent.
                		SelectQuery query = new SelectQueryImpl(new Table("NCMConfigFileVersion"));
                		query.addSelectColumn(new Column("NCMConfigFileVersion","*"));
                		query.addSelectColumn(new Column("NCMConfigFileVersionLabel","*"));
                		query.addSelectColumn(new Column("NCMConfigFileBaselineVersion","*"));

				query.addJoin(new Join("NCMConfigFileVersion","NCMConfigFileVersionLabel", new String[] {"FILE_ID", "VERSION_ID"}, new String[] {"FILE_ID", "VERSION_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("NCMConfigFileVersion","NCMConfigFileBaselineVersion", new String[] {"FILE_ID", "VERSION_ID"}, new String[] {"FILE_ID", "VERSION_ID"}, Join.LEFT_JOIN));

                		Criteria cri3 = new Criteria(new Column("NCMConfigFileVersionLabel","FILE_ID"),fileId,QueryConstants.EQUAL);
                		cri3 = cri3.and(new Column("NCMConfigFileVersionLabel","LABEL_ID"),labelId,QueryConstants.EQUAL);
                		query.setCriteria(cri3);
                		dObj = persistence.get(query);
						
				// If the label already sits on some version of this file, that row is moved to the
				// latest version instead of adding another row, e.g. a label on version 4 moves to
				// version 5.
				if (dObj.getRows("NCMConfigFileVersionLabel").hasNext())
                		{
                    			logger.log(Level.FINE,"Label already assigned, hence updating new version");

					Row row = dObj.getFirstRow("NCMConfigFileVersionLabel");
                			row.set("VERSION_ID", versionId);
                			dObj.updateRow(row);

					// When a baseline row matched the old labelled version, it is moved to the new
					// version too, and both changes are written by the single persistence.update
					// call.
					if(dObj.containsTable("NCMConfigFileBaselineVersion"))
					{
                        			logger.log(Level.FINE,"BASELINE label, updating new version");

						Row baselineRow = dObj.getFirstRow("NCMConfigFileBaselineVersion");
						baselineRow.set("VERSION_ID", versionId);
						dObj.updateRow(baselineRow);
					}

                			persistence.update(dObj);
                		}
                		else
                		{
					// With no existing assignment, only an NCMConfigFileVersionLabel row for this
					// file, version and label is inserted.
					DataObject addDO = persistence.constructDataObject();

                    			logger.log(Level.FINE,"Label not assigned, creating new ncmconfigfileversionlabel & ncmconfigfilebaselineversion rows");

				        Row row = new Row("NCMConfigFileVersionLabel");
					row.set("FILE_ID", fileId);
					row.set("VERSION_ID", versionId);
					row.set("LABEL_ID",labelId);
					addDO.addRow(row);

					persistence.add(addDO);
                		}
			}
 		}
                catch(Exception e)
                {
               		// An exception stops the loop; the transaction is marked for rollback so
               		// versions already relabelled in earlier passes are undone as well.
               		logger.log(Level.SEVERE,"Exception ",e);
                        msgKey = "ncm.LabelingCurrentConfigFailure";
                        isSuccessMsg = false; 
			NCMClientUtil.markTransactionForRollback();
                }
                // The label name is the message argument: after a new label it is the new name,
                // and it is still null if the failure came before LABEL_NAME was read.
                NCMClientUtil.addMsg(msgKey, new String[]{labelName}, isSuccessMsg, request);
                return WebViewAPI.sendResponse(request, response, true, "", null);
        }


	/**
	 * Puts on the request what the label form renders: names resolved through getResourceInfoMap,
	 * the id list, and the label table.
	 */
	public void setAttributesInContext(HttpServletRequest request, List resourceIds) throws Exception
        {
                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                HashMap all_resource_map = getResourceInfoMap(resourceIds);
		
		List backedResourceIds = new ArrayList();
		backedResourceIds = resourceIds;
                List backedResourceNames = new ArrayList();
                for(int i=0;i<backedResourceIds.size();i++)
                {
                        // An id with no Resources row has no map entry, so a null name is added at
                        // its position.
                        backedResourceNames.add(all_resource_map.get(backedResourceIds.get(i)));
                }

                List notBackedResourceIds = new ArrayList();
                for(int i=0;i<resourceIds.size();i++)
                {
                        if(!backedResourceIds.contains(resourceIds.get(i)))
                                notBackedResourceIds.add(resourceIds.get(i));
                }

                List notBackedResourceNames = new ArrayList();
                for(int i=0;i<notBackedResourceIds.size();i++)
                {
                        notBackedResourceNames.add(all_resource_map.get(notBackedResourceIds.get(i)));
                }

                // Setting object for view
                request.setAttribute("backedResourceList",backedResourceNames);
                request.setAttribute("notBackedResourceList",notBackedResourceNames);
                request.setAttribute("backedResourceIdsList",backedResourceIds);
                // A null criteria reads the whole NCMLabel table, giving the form every existing
                // label to choose from.
                DataObject dobj1 = persistence.get("NCMLabel",(Criteria)null);
                request.setAttribute("labelListObject",dobj1);
        }

        /**
         * Loads the Resources rows for all ids in one IN query and maps each RESOURCEID to its
         * RESOURCENAME; ids not found are absent from the map.
         */
        public HashMap getResourceInfoMap(List resourceIds) throws Exception
        {
                Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
                Criteria cri = new Criteria(new Column("Resources","RESOURCEID"),(Long[])resourceIds.toArray(new Long[resourceIds.size()]),QueryConstants.IN);

                DataObject dobj = persistence.get("Resources",cri);
                HashMap resource_map = new HashMap();

                Row row = null;
                Iterator itr = dobj.getRows("Resources");
                while (itr.hasNext())
                {
                        row = (Row) itr.next();
                        resource_map.put(row.get("RESOURCEID"),row.get("RESOURCENAME"));
                }

                return resource_map;
        }

	/**
	 * Converts each string to a Long, keeping order and duplicates, e.g. {"12","40"} gives [12,
	 * 40]; a non-numeric value throws NumberFormatException and a null array throws
	 * NullPointerException.
	 */
	private List getAsList(String[] values) throws Exception
        {
                List list = new ArrayList();
                for(int i=0;i<values.length;i++)
                {
                        list.add(new Long(values[i]));
                }
                return list;
        }
}
