package com.adventnet.ncm.api.impl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.JQGridRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.api.search.NCMCveSearchUtil;
import com.adventnet.ncm.ncmee.NCMEEDataCollector;
import com.adventnet.ncm.ncmee.NCMEEUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ComplianceRESTApiModule extends DefaultApiHandler {

    private static final Logger LOGGER = Logger.getLogger(ComplianceRESTApiModule.class.getName());

    public void getCveGridDetailsForSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap<>();
        boolean isProcessCompleted = false;
        LinkedList list = new LinkedList();
        String msg= "";
        try{
            String searchStr = params.request.getParameter("searchStr");
            list = NCMCveSearchUtil.getInstance().startSearch(req.getSession(), searchStr);
            if(list==null){
                if(searchStr.length()>1){
                    msg ="started";
                }else{
                    isProcessCompleted = true;
                }
            }else{
                details.put("list", list);
                details.put("count", RESTApiQueryUtil.getInstance().getTotalCveProductCount());
                isProcessCompleted = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        details.put("isProcessCompleted", isProcessCompleted);
        params.resp.sendMapResponse(params, details);
    }

    public void getSnapshotFirmwareVulnerabilityDetails(ApiRequestParams params,
            HttpServletRequest req, HttpServletResponse res) throws Exception{
        LinkedHashMap<String, HashMap> cveDetails = new LinkedHashMap<>();
        JQGridRequestParams jqParams = (JQGridRequestParams) params;
        HashMap details = new HashMap();
        Long resourceId = new Long(params.request.getParameter("resourceId"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2"));
        sq.addSelectColumn(new Column("NCMFVSeverityDetails", "SEVERITYNAME"));
        sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "VULID"));
        sq.addSelectColumn(new Column("NCMFVREFERENCELINKS", "URL"));
        sq.addSelectColumn(new Column("VULNERABLEDEVICES", "RESOURCEID"));

        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[] {"VULID"}, new String[] {"VULID"}, 2);
        sq.addJoin(join1);

        Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, 2);
        sq.addJoin(join2);

        Join join3 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVCVETOREFLINKS", new String[] {"VULID"}, new String[] {"VULID"}, 1);
        sq.addJoin(join3);

        Join join4 = new Join("NCMFVCVETOREFLINKS", "NCMFVREFERENCELINKS", new String[] {"URLID"}, new String[] {"URLID"}, 1);
        sq.addJoin(join4);

        Criteria cri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceId, 0);
        sq.setCriteria(cri);

        ArrayList rowsList = new ArrayList();
        RESTApiQueryUtil.getInstance().addPagingForFirmwareVulTable(sq, jqParams, details, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while (ds.next()) {
                String cveId = ds.getAsString("CVEID");
                String url = ds.getAsString("URL");
                if (cveDetails.containsKey(cveId)) {
                    if (url != null) {
                        HashMap detMap = cveDetails.get(cveId);
                        ArrayList prevUrl = (ArrayList) detMap.get("URL");
                        prevUrl.add(url);
                        detMap.put("URL", prevUrl);
                        cveDetails.put(cveId, detMap);
                    }
                } else {
                    HashMap detMap = new HashMap();
                    detMap.put("RESOURCEID", ds.getValue("RESOURCEID"));
                    detMap.put("SEVERITY", ds.getAsString("SEVERITYNAME"));
                    detMap.put("BASESCORE", ds.getValue("BASESCORE2"));
                    ArrayList urlList = new ArrayList();
                    if (url != null) {
                        urlList.add(url);
                    }
                    detMap.put("URL", urlList);
                    detMap.put("VULID", ds.getValue("VULID"));
                    cveDetails.put(cveId, detMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        Iterator<String> cveIds = cveDetails.keySet().iterator();
        while (cveIds.hasNext()) {
            String cve = cveIds.next();
            HashMap detMap = cveDetails.get(cve);
            HashMap currRowMap = new HashMap();
            ArrayList currRowList = new ArrayList();
            currRowList.add(detMap.get("RESOURCEID"));
            currRowList.add(cve);
            currRowList.add(cve);
            currRowList.add(detMap.get("BASESCORE"));
            currRowList.add(detMap.get("SEVERITY"));
            currRowList.add(detMap.get("URL"));
            currRowMap.put("cell", currRowList);
            rowsList.add(currRowMap);
        }
        details.put("rows", rowsList);
        details.put("page", jqParams.ctx.pageNumber);
        params.resp.sendMapResponse(params, details);
    }


    public void getFirmwareVulnerabilityDashBoardTable(ApiRequestParams params, HttpServletRequest req,
			HttpServletResponse res) throws Exception
	{
		HashMap finalRowsMap = new HashMap();
		HashMap eachRowMap = new HashMap();
		List ListOfHashMaps = new ArrayList();
		List currRowList = new ArrayList();
		JQGridRequestParams jqParams = (JQGridRequestParams) params;

		finalRowsMap.put("page", jqParams.ctx.pageNumber);

		Long loginId = params.csUId;
		try
		{
			Column cveCol = new Column("NCMFVVULNERABILITYDETAILS", "CVEID");
			Column baseScoreCol = new Column("NCMFVVULNERABILITYDETAILS", "BASESCORE2");
			Column severityNameCol = new Column("NCMFVSeverityDetails", "SEVERITYNAME");
			Column vulIdCol = new Column("NCMFVVULNERABILITYDETAILS", "VULID");

			SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
			sq.addSelectColumn( vulIdCol);
			sq.addSelectColumn( cveCol);
			sq.addSelectColumn( baseScoreCol);
			sq.addSelectColumn( severityNameCol);

	        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS",
	                new String[]{"VULID"}, new String[]{"VULID"}, 2);
	        sq.addJoin(join1);

	        Join join2 = new Join("NCMFVVULNERABILITYDETAILS", "NCMFVSeverityDetails", new String[] {"SEVERITYID"}, new String[] {"SEVERITYID"}, 2);
	        sq.addJoin(join2);

	        Map resourceMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
	        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceMap.keySet().toArray(), 8);
	        sq.setCriteria(resourceIdCri);

	        RESTApiQueryUtil.getInstance().addPagingContextDetails(sq, "NCMFVVULNERABILITYDETAILS", jqParams, finalRowsMap, new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), true);

	        List list = new ArrayList();
            list.add(vulIdCol);
            list.add(cveCol);
            list.add(baseScoreCol);
            list.add(severityNameCol);
            sq.setGroupByClause(new GroupByClause(list));
	        Column countColumn = new Column("VULNERABLEDEVICES", "VULID").count();
			countColumn.setColumnAlias("COUNT");
			sq.addSelectColumn(countColumn);

			Connection conn = null;
			DataSet ds = null;
			RelationalAPI relapi = RelationalAPI.getInstance();
			try
			{
				conn = relapi.getConnection();
				ds = relapi.executeQuery(sq, conn);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				while (ds.next())
				{
					eachRowMap = new HashMap();
					currRowList = new ArrayList();
					String cveID = (String)ds.getValue("CVEID");

					currRowList.add(ds.getValue("VULID"));
					currRowList.add(cveID);
					currRowList.add(ds.getValue("BASESCORE2"));
					currRowList.add(ds.getValue("SEVERITYNAME"));
					currRowList.add((Integer)ds.getValue("COUNT"));
					eachRowMap.put("cell", currRowList);
					ListOfHashMaps.add(eachRowMap);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				NCMServerUtil.closeDataSet(ds);
				NCMServerUtil.closeConnection(conn);
			}
			finalRowsMap.put("rows", ListOfHashMaps);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception in getFirmwareVulnerabilityDashBoardTable==> " + e);
			e.printStackTrace();
		}

		params.resp.sendMapResponse(params, finalRowsMap);
	}


    public void getCveDetailsForFirmwareVulnerability(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        String cveId = params.request.getParameter("CVEID");
        details = RESTApiQueryUtil.getInstance().getCveDetailsForId(new Long("-1"), cveId, true);
        params.resp.sendMapResponse(params, details);
    }

    public void getCveAffectedDeviceDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
    	Long loginId = params.csUId;
        HashMap details = new HashMap();
       String cveId = params.request.getParameter("CVEID");
       ArrayList list = new ArrayList();
       JQGridRequestParams jqParams = (JQGridRequestParams) params;

       details.put("page",jqParams.ctx.pageNumber);


       RelationalAPI relapi = RelationalAPI.getInstance();
  		Connection conn = null;
  		DataSet ds = null;
  		SelectQuery sq = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
  		sq.addSelectColumn( new Column("VULNERABLEDEVICES","Vulnerable_devices_ID"));
  		sq.addSelectColumn( new Column("VULNERABLEDEVICES","STATE") );
  		sq.addSelectColumn( new Column("NCMDevices","RESOURCENAME") );

  		Join join1 = new Join("VULNERABLEDEVICES", "NCMDevices", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2);
  		sq.addJoin(join1);

  		Join join2 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS", new String[] {"VULID"}, new String[] {"VULID"}, 2);
  		sq.addJoin(join2);

        Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS","CVEID"),cveId,0);
        Map resourceMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(loginId);
        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES","RESOURCEID"),resourceMap.keySet().toArray() ,8);
  		sq.setCriteria(criteria.and(resourceIdCri));


  		RESTApiQueryUtil.getInstance().addPagingContextDetails(sq,"VULNERABLEDEVICES",jqParams,details,new Column("VULNERABLEDEVICES","VULID"),true);


  		try
  		{
  			conn = relapi.getConnection();
  			ds = relapi.executeQuery(sq, conn);


  			while (ds.next())
  			{
  				HashMap map = new HashMap();
  				ArrayList currRowList = new ArrayList();

  				currRowList.add(ds.getValue("Vulnerable_devices_ID"));
  				currRowList.add(ds.getValue("RESOURCENAME"));
  				currRowList.add(ds.getValue("STATE"));
  				currRowList.add(ds.getValue("STATE"));

  				map.put("cell", currRowList);
  				list.add(map);
  			}
  		}
  		catch (Exception e)
  		{
  			e.printStackTrace();
  		}
  		finally
  		{
  			NCMServerUtil.closeDataSet(ds);
  			NCMServerUtil.closeConnection(conn);
  		}
  		details.put("rows", list);
        params.resp.sendMapResponse(params,details);
    }

    public void getCveDetailsForSnapshotSlide(ApiRequestParams params,
            HttpServletRequest req, HttpServletResponse res) throws Exception {
        String cveId = params.request.getParameter("CVEID");
        Long resourceId = Long.valueOf(params.request.getParameter("resourceId"));
        boolean isUrlNeed = false;
        HashMap details = RESTApiQueryUtil.getInstance().getCveDetailsForId(resourceId,cveId, isUrlNeed);
        params.resp.sendMapResponse(params, details);
    }

    public void saveSnapshotFVCveSlideDetails(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception{
        HashMap details = new HashMap();
        boolean isSuccess = true;
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String cveId = params.request.getParameter("cveId");
        Long resourceId = Long.valueOf(params.request.getParameter("resourceId"));
        String state = params.request.getParameter("state");

        SelectQuery sQuery = new SelectQueryImpl(new Table("VULNERABLEDEVICES"));
        sQuery.addSelectColumn(new Column("VULNERABLEDEVICES", "*"));
        sQuery.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "*"));

        Join join1 = new Join("VULNERABLEDEVICES", "NCMFVVULNERABILITYDETAILS",
                new String[]{"VULID"},new String[]{"VULID"}, 2);

        sQuery.addJoin(join1);

        Criteria cveIdCriteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"), cveId, 0, false);

        Criteria resourceIdCri = new Criteria(new Column("VULNERABLEDEVICES", "RESOURCEID"), resourceId, 0);
        sQuery.setCriteria(resourceIdCri.and(cveIdCriteria));

        try {
            DataObject dataObject = persistence.get(sQuery);
            Iterator iterator = dataObject.getRows("VULNERABLEDEVICES");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("STATE", state);
                dataObject.updateRow(row);
            }
            DataObject clonedObject = (DataObject) dataObject;
            persistence.update(dataObject);
            try{
                if(NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2){
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        details.put("isSuccess", isSuccess);
        params.resp.sendMapResponse(params, details);
    }

    public void saveCommentValCveDetails(ApiRequestParams params,
           HttpServletRequest req, HttpServletResponse res) throws Exception {

       HashMap details = new HashMap();
       boolean isSuccess = true;
       String comment = params.request.getParameter("comment");
       String cveId = params.request.getParameter("cveId");
       Long vulId = null;
       Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       try {
           SelectQuery sq = new SelectQueryImpl(new Table("NCMFVVULNERABILITYDETAILS"));
           sq.addSelectColumn(new Column("NCMFVVULNERABILITYDETAILS", "*"));
           sq.addSelectColumn(new Column("FIRMWAREVULNERABILITYCVECOMMENTVALUES", "*"));

           Join join1 = new Join("NCMFVVULNERABILITYDETAILS", "FIRMWAREVULNERABILITYCVECOMMENTVALUES",new String[] {"VULID"}, new String[] {"VULID"},1);
           sq.addJoin(join1);

           Criteria criteria = new Criteria(new Column("NCMFVVULNERABILITYDETAILS", "CVEID"),cveId,0,false);
           sq.setCriteria(criteria);
           DataObject dObj = persistence.get(sq);
           if (dObj.containsTable("NCMFVVULNERABILITYDETAILS")) {
               Row row = dObj.getFirstRow("NCMFVVULNERABILITYDETAILS");
               vulId = (Long) row.get("VULID");
           }
           Row row = null;
           boolean isAdd = false;
           if (dObj.containsTable("FIRMWAREVULNERABILITYCVECOMMENTVALUES")) {
               row = dObj.getFirstRow("FIRMWAREVULNERABILITYCVECOMMENTVALUES");
           }
           if (row == null) {
               isAdd = true;
               row = new Row("FIRMWAREVULNERABILITYCVECOMMENTVALUES");
           }

           row.set("VULID",vulId);
           row.set("COMMENT",comment);
           DataObject clonedObject = null;

           if(!isAdd){
               dObj.updateRow(row);
           }
           else {
               dObj.addRow(row);
           }
           // An update sends a copy taken before persisting; a new row sends the persisted object itself.
           clonedObject = (DataObject) dObj.clone();
           if(isAdd){
                 clonedObject = dObj;
           }
           persistence.update(dObj);
           try{
                if(NCMEEUtil.getInstance().isEnterpriseEdition() && NmsUtil.getServerRole() == 2){
                    NCMEEDataCollector.getInstance().sendFirwareVulnerableDeviceUpdateToCentral(clonedObject,null,isAdd);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
       } catch (Exception e) {
           isSuccess = false;
           e.printStackTrace();
       }
       details.put("isSuccess", isSuccess);
       params.resp.sendMapResponse(params, details);
   }

    public void getCveDetailsForFirmwareVulnerabilityCveSearchTool(ApiRequestParams params, HttpServletRequest req, HttpServletResponse res) throws Exception {
        HashMap details = new HashMap();
        String cveId = params.request.getParameter("CVE_ID");
        details = RESTApiQueryUtil.getInstance().getCveDetailsForIdWithoutDeviceSpecific(cveId);
        params.resp.sendMapResponse(params, details);
    }


}
