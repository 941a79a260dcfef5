/*
 * Resets the EOL operation status to "DATANOTSENT" for the requested resource's NCMDeviceNotEOL
 * row. It does the same for every NCMDeviceNotEOL row whose resource has the requested series and
 * model in NCMResource and the requested display type in Resources. The literal outcome text goes
 * to NCMClientUtil.addMsg, and the action always forwards to the EOL report view.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UnmarkEOL extends TxnAction
{
    private static Logger logger = Logger.getLogger(UnmarkEOL.class.getName());
 
    /**
     * All four parameters are read inside the try, so a missing one or a non-numeric RESOURCEID is
     * caught and reported as "Update Failed".
     */
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        boolean isSuccess = true;
        // This is literal text, not an I18N key; on failure it is replaced and isSuccess is
        // false.
        String msgKey = "Successfully Updated";
   	try{
	   String rid  = request.getParameter("RESOURCEID");
           String type = request.getParameter("DISPLAYTYPE").trim();
           String model = request.getParameter("MODEL").trim();
           String series = request.getParameter("SERIES").trim();
           Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
	   SelectQuery sq=new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
	   sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
	   Criteria criteria1 = new Criteria(new Column("NCMDeviceNotEOL", "RESOURCEID"),  new Long(rid), QueryConstants.EQUAL);
	   sq.setCriteria(criteria1);
	   DataObject tempDobj=persistence.get(sq);
	   // The row is used without a null check, so the requested resource needs an NCMDeviceNotEOL
	   // row; otherwise the catch reports failure.
	   Row noteolrow = tempDobj.getFirstRow("NCMDeviceNotEOL");
	   noteolrow.set("EOLOPERATIONSTATUS", "DATANOTSENT");
	   tempDobj.updateRow(noteolrow);
	   // The requested row is persisted before the related rows are scanned, so a later failure
	   // leaves it already reset.
	   persistence.update(tempDobj);
	   // reset the status of every device sharing this series, model and type
	   SelectQuery sq1 = new SelectQueryImpl(new Table("NCMResource"));
	   sq1.addSelectColumn(new Column("NCMResource","*"));
	   sq1.addSelectColumn(new Column("Resources","*"));
	   Join join = new Join ("NCMResource", "Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
	   sq1.addJoin(join);
	   Criteria criteria2=new Criteria(new Column("NCMResource","SERIES"),series,QueryConstants.EQUAL);
	   Criteria criteria3=new Criteria(new Column("NCMResource","MODEL"),model,QueryConstants.EQUAL);     
	   Criteria seriesModelCri = criteria2.and(criteria3);
	   // sq1 has no criteria, so every NCMResource row joined with Resources is loaded and
	   // filtered in memory by series and model.
	   DataObject dobj=persistence.get(sq1);
	   Iterator itr=dobj.getRows("NCMResource",seriesModelCri);
	   sq=new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
	   sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
	   // Every NCMDeviceNotEOL row is loaded once for in-memory lookup by RESOURCEID.
	   DataObject noteolDO=persistence.get(sq);
	   while(itr.hasNext()){
	      Row idRow=(Row)itr.next();
	      long resourceId1=(Long)idRow.get("RESOURCEID");
	      Criteria idCriteria=new Criteria(new Column("Resources","RESOURCEID"),resourceId1,QueryConstants.EQUAL);
	      Criteria displayTypeCri=new Criteria(new Column("Resources","DISPLAYTYPE"),type,QueryConstants.EQUAL);
	      Criteria finalRresourcesCri = idCriteria.and(displayTypeCri);
	      // Example: with series S1, model M1 and type T, if resources 5 and 7 match S1/M1 but
	      // only 5 has display type T, only resource 5's row is reset.
	      Iterator itr1=dobj.getRows("Resources",finalRresourcesCri);
	      while(itr1.hasNext()){
		 Row seriesModelTypeRow=(Row)itr1.next();
		 long resourceId=(Long)seriesModelTypeRow.get("RESOURCEID");			    
		 Criteria noteolridCri=new Criteria(new Column("NCMDeviceNotEOL","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		 Row notEOLRow=noteolDO.getRow("NCMDeviceNotEOL",noteolridCri);
		 // Matching resources without an NCMDeviceNotEOL row are skipped.
		 if(notEOLRow!=null)
		 {
		    notEOLRow.set("EOLOPERATIONSTATUS", "DATANOTSENT");
		    noteolDO.updateRow(notEOLRow);
		    // The whole noteolDO is written again after each row it changes.
		    persistence.update(noteolDO);
		 }
	      }
	   }
        }catch(Exception e){
	    // The failure is logged only at FINEST, and the message becomes the literal text "Update
	    // Failed".
	    logger.finest("Exception while marking the local resource as EOL"+e);
	    isSuccess = false;
	    msgKey = "Update Failed";
	}       
	NCMClientUtil.addMsg(msgKey, isSuccess, request);
	// The forward is the same whether or not the update succeeded; only the recorded message
	// differs.
	return  new ActionForward("/NCMGenerateReportView.cc?CUSTOMIZE_DATA_VIEWNAME=DeviceEOLReport_RTab&HIDE_DEVICEGROUP_CHOOSER=true");
    }
   
}
