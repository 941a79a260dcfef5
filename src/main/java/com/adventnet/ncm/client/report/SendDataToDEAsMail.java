/*
 * Handles a request about one device's end-of-life (EOL) operation status, read from its
 * NCMDeviceNotEOL row. When the status is "DATANOTSENT", it mails the request's display type,
 * series and model, HTML-escaped by escapeHtml, plus the user's address to a fixed support address
 * with the user in copy. Only if that mail succeeds does it write "DATASENT" to the device's row
 * and to every NCMDeviceNotEOL row whose resource shares the same series, model and display type.
 * For any other status it resets that same set of rows to "DATANOTSENT". The outcome goes to
 * NCMClientUtil.addMsg, and the static flag ReportUtil.isHomeForNotEOLView selects the kind of
 * response.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SendDataToDEAsMail extends TxnAction
{
    private static Logger logger = Logger.getLogger(SendDataToDEAsMail.class.getName());
    /**
     * DISPLAYTYPE, MODEL and SERIES are trimmed before the try, so a missing one throws
     * NullPointerException out of this method instead of producing the error message; RESOURCEID
     * is parsed inside the try, so a missing or non-numeric value lands in the outer catch.
     */
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        boolean isSuccess = true;
        // Holds the status written after mailing; it becomes "DATASENT" only when sendEmail
        // returned without throwing.
        String pushedToDESupport="DATANOTSENT";
        boolean successfullySentMail=false;
        String msgKey = null;
        String rid  = request.getParameter("RESOURCEID");
        String type = request.getParameter("DISPLAYTYPE").trim();
        String model = request.getParameter("MODEL").trim();
        String series = request.getParameter("SERIES").trim();
        DataObject tempDobj = null;
        // The flag is read once up front and only decides the response returned at the end.
        boolean  homePage = ReportUtil.isHomeForNotEOLView;
        logger.finest("has been called from home page- "+homePage );
	Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
	// The user's address is used both as the only cc recipient and as a line in the mail body.
	String userEmailAddress=DownloadRequestUtil.getInstance().getEmailAddress(loginId);
	Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
   	try{
	      SelectQuery sq=new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
	      sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
              Criteria criteria1 = new Criteria(new Column("NCMDeviceNotEOL", "RESOURCEID"),  new Long(rid), QueryConstants.EQUAL);
              sq.setCriteria(criteria1);
	      tempDobj=persistence.get(sq);
	      // The row is used without a null check, so this action needs an NCMDeviceNotEOL row for
	      // the requested resource; otherwise the outer catch reports an error.
	      Row deviceStatusRow=tempDobj.getFirstRow("NCMDeviceNotEOL");
	      String deviceStatus=(String)deviceStatusRow.get("EOLOPERATIONSTATUS");
	      // The comparison ignores case, so "datanotsent" also takes the mail branch, while
	      // "DATASENT" takes the reset branch below.
	      if("DATANOTSENT".equalsIgnoreCase(deviceStatus))
	      {
		 try{
		    ArrayList toMailList= new ArrayList();
	            toMailList.add("eol-support@mail.example");
		    ArrayList ccMailList= new ArrayList();
		    ccMailList.add(userEmailAddress);
		    StringBuffer message = new StringBuffer();
		    // The body uses <br> line breaks and is read as HTML, so each request value is
		    // escaped; a model "A<B" appears as "A&lt;B".
		    message.append("EOL Data <br> <br>")
			    .append("Personality--"+escapeHtml(type) +"<br> ")
			    .append("Series--"+escapeHtml(series) +"<br>")
			    .append("Model--"+escapeHtml(model)+"<br>")
			    .append("Email-id-- " +escapeHtml(userEmailAddress)+"<br> <br> <br>")
			    .append("DeviceExpert Team"); 
		    I18N.getMsg("ncm.mid.EolDataSubmittedByUser");
		    // Any exception from sending leaves pushedToDESupport at "DATANOTSENT" and sets the
		    // error message, so no row is written.
		    EmailReportUtil.getInstance().sendEmail("eol-support@mail.example", toMailList, ccMailList, "Device EOL Data", message.toString(),null);
		    msgKey = I18N.getMsg("ncm.mid.SuccessfullyMarkedAsEOL");
		    pushedToDESupport="DATASENT";
		    successfullySentMail=true;
		 }
		 catch(Exception ee){
		    logger.log(Level.SEVERE, "Exception while sending EOL data to the DE Team", ee);
		    pushedToDESupport="DATANOTSENT";
		    successfullySentMail=false;
		    msgKey = I18N.getMsg("ncm.mid.ErrorSuccessfullyMarkedAsEOL");
		    isSuccess = false;
		 }
		 // Failures while writing statuses are logged and reported to the user as an error.
		 try{		    
		    // A failed mail writes nothing, so every row keeps "DATANOTSENT" and the next request
		    // tries the mail again.
		    if(successfullySentMail)
		    {
		       sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
		       criteria1 = new Criteria(new Column("NCMDeviceNotEOL", "RESOURCEID"),  new Long(rid), QueryConstants.EQUAL);
		       sq.setCriteria(criteria1);
		       // The device row is read again with the same criteria, and the fresh DataObject is
		       // the one updated and persisted.
		       tempDobj=persistence.get(sq);
		       if(tempDobj!=null)
		       {
		           Row noteolrow = tempDobj.getFirstRow("NCMDeviceNotEOL");
		           noteolrow.set("EOLOPERATIONSTATUS", pushedToDESupport);
		           tempDobj.updateRow(noteolrow);
		           persistence.update(tempDobj);
		       }
		       // apply the same status to every device sharing this series, model and type
		       SelectQuery sq1 = new SelectQueryImpl(new Table("NCMResource"));
		       sq1.addSelectColumn(new Column("NCMResource","*"));
		       sq1.addSelectColumn(new Column("Resources","*"));
		       Join join = new Join ("NCMResource", "Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
    		       sq1.addJoin(join);
		       Criteria criteria2=new Criteria(new Column("NCMResource","SERIES"),series,QueryConstants.EQUAL);
		       Criteria criteria3=new Criteria(new Column("NCMResource","MODEL"),model,QueryConstants.EQUAL);     
    		       Criteria seriesModelCri = criteria2.and(criteria3);
		       // sq1 has no criteria, so this loads every NCMResource row joined with Resources;
		       // series and model are filtered in memory at the next line, and display type per
		       // resource further down.
		       DataObject dobj=persistence.get(sq1);
		       Iterator itr=dobj.getRows("NCMResource",seriesModelCri);
		       sq=new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
	    	       sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
    		       // All NCMDeviceNotEOL rows are loaded once, so each matching resource is looked
    		       // up in memory rather than queried.
    		       DataObject noteolDO=persistence.get(sq);
		       while(itr.hasNext()){
			 Row idRow=(Row)itr.next();
			 long resourceId1=(Long)idRow.get("RESOURCEID");
			 Criteria idCriteria=new Criteria(new Column("Resources","RESOURCEID"),resourceId1,QueryConstants.EQUAL);
			 Criteria displayTypeCri=new Criteria(new Column("Resources","DISPLAYTYPE"),type,QueryConstants.EQUAL);
			 Criteria finalRresourcesCri = idCriteria.and(displayTypeCri);
			 // Example: with series S1, model M1 and type T, if resources 5 and 7 are S1/M1 but
			 // only 5 has display type T, only resource 5's row is changed.
			 Iterator itr1=dobj.getRows("Resources",finalRresourcesCri);
			 while(itr1.hasNext()){
			    Row seriesModelTypeRow=(Row)itr1.next();
			    long resourceId=(Long)seriesModelTypeRow.get("RESOURCEID");			    
			    Criteria noteolridCri=new Criteria(new Column("NCMDeviceNotEOL","RESOURCEID"),resourceId,QueryConstants.EQUAL);
			    Row notEOLRow=noteolDO.getRow("NCMDeviceNotEOL",noteolridCri);
			    // Resources that have no NCMDeviceNotEOL row are skipped.
			    if(notEOLRow!=null)
			    {
				notEOLRow.set("EOLOPERATIONSTATUS", pushedToDESupport);
				noteolDO.updateRow(notEOLRow);
				// The whole noteolDO, with every change made so far, is written after each
				// matching row.
				persistence.update(noteolDO);
			    }
			 }
		       }    
		    }
        	}catch(Exception e){
		    // Reaching here means the mail may already have gone out, yet the user still sees the
		    // error message.
		    logger.log(Level.SEVERE, "Exception while marking the local resource as EOL", e);
		    msgKey = I18N.getMsg("ncm.mid.ErrorSuccessfullyMarkedAsEOL");
		    isSuccess = false;
		}
	     
	      }
	     else
	     {
		 // This reset branch reports the success message key and returns the device and its
		 // matching rows to "DATANOTSENT", so a later request for the device sends the mail again.
		 msgKey = I18N.getMsg("ncm.mid.SuccessfullyMarkedAsEOL");
		 deviceStatusRow.set("EOLOPERATIONSTATUS", "DATANOTSENT");
		 tempDobj.updateRow(deviceStatusRow);
		 persistence.update(tempDobj);
		 SelectQuery sq1 = new SelectQueryImpl(new Table("NCMResource"));
		 sq1.addSelectColumn(new Column("NCMResource","*"));
		 sq1.addSelectColumn(new Column("Resources","*"));
		 Join join = new Join("NCMResource", "Resources",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
		 sq1.addJoin(join);
		 Criteria criteria2=new Criteria(new Column("NCMResource","SERIES"),series,QueryConstants.EQUAL);
		 Criteria criteria3=new Criteria(new Column("NCMResource","MODEL"),model,QueryConstants.EQUAL);     
		 Criteria seriesModelCri = criteria2.and(criteria3);
		 DataObject dobj=persistence.get(sq1);
		 Iterator itr=dobj.getRows("NCMResource",seriesModelCri);
		 sq=new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
		 sq.addSelectColumn(new Column("NCMDeviceNotEOL","*"));
		 DataObject noteolDO=persistence.get(sq);
		 while(itr.hasNext()){
		    Row idRow=(Row)itr.next();
		    long resourceId1=(Long)idRow.get("RESOURCEID");
		    Criteria idCriteria=new Criteria(new Column("Resources","RESOURCEID"),resourceId1,QueryConstants.EQUAL);
		    Criteria displayTypeCri=new Criteria(new Column("Resources","DISPLAYTYPE"),type,QueryConstants.EQUAL);
		    Criteria finalRresourcesCri = idCriteria.and(displayTypeCri);
		    Iterator itr1=dobj.getRows("Resources",finalRresourcesCri);
		    while(itr1.hasNext()){
		       Row seriesModelTypeRow=(Row)itr1.next();
		       long resourceId=(Long)seriesModelTypeRow.get("RESOURCEID");			    
		       Criteria noteolridCri=new Criteria(new Column("NCMDeviceNotEOL","RESOURCEID"),resourceId,QueryConstants.EQUAL);
		       Row notEOLRow=noteolDO.getRow("NCMDeviceNotEOL",noteolridCri);
		       if(notEOLRow!=null)
		       {
			   notEOLRow.set("EOLOPERATIONSTATUS", "DATANOTSENT");
			   noteolDO.updateRow(notEOLRow);
			   persistence.update(noteolDO);
		       }
		    }
		 }   
	     }
	}catch(Exception ee){
	    // Failures from the initial lookup, either branch's reset or a bad RESOURCEID are logged
	    // only at FINEST.
	    logger.finest("Exception while UNmarking the local resource as EOL"+ee);
	    msgKey = I18N.getMsg("ncm.mid.ErrorSuccessfullyMarkedAsEOL");
	    isSuccess = false;
	}
	// Each path sets msgKey before reaching here: success or error in the mail branch, success in
	// the reset branch, error in the outer catch.
	NCMClientUtil.addMsg(msgKey, isSuccess, request);
	// When the flag is set, the message key goes back through WebViewAPI; otherwise the request
	// forwards to the EOL report tab with the device group chooser hidden.
	if(homePage){
	     return WebViewAPI.sendResponse(request, response, false, msgKey, null, null);
	}else{	      
	   return new ActionForward("/NCMGenerateReportView.cc?CUSTOMIZE_DATA_VIEWNAME=DeviceEOLReport_RTab&HIDE_DEVICEGROUP_CHOOSER=true");
	}
    }  

    /**
     * Escapes the five HTML-special characters for the mail body, so "A&B<1>" becomes
     * "A&amp;B&lt;1&gt;". Each character is handled once, so nothing is escaped twice. A null
     * value is returned as null, and the concatenation above then prints "null".
     */
    private static String escapeHtml(String value)
    {
        if (value == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
