/*
 * Backs a web view for adding, editing and showing custom exclude criteria, each a
 * CustExcludeCriteria row linking a device personality to a criteria text. Before rendering, a
 * request that carries CRITERIA_ID gets that row's personality display name and criteria text as
 * attributes. On submit, processEventInTxn calls addExcludeContent, which deletes the row named by
 * CRITERIA_ID, if any, and inserts a new row. It can also mail the details to a support address,
 * falling back to writing them to a log file and uploading it. The outcome becomes a success or
 * failure message in the response.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class CustExcludeCriteriaViewController extends TxnViewController {
    private static Logger logger = Logger.getLogger(CustExcludeCriteriaViewController.class.getName());
    /**
     * Without CRITERIA_ID no attributes are set, so the form gets no preset values.
     */
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
String criteriaid=null;
        criteriaid = request.getParameter("CRITERIA_ID");
        if(criteriaid != null){     
setAttributesIntheContext(request);
        }
        return super.processPreRendering(viewCtx,request,response,viewUrl);
    }


    public ActionForward processEventInTxn(ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
            // Starts as the success key. The catch below swaps it for its failure form, and the
            // resulting key is both queued on the request and sent in the response.
            String msgKey = "ncm.excludecriteriaadditionSuccess";
			boolean isSuccessMsg = true;
            try {                   
                // addExcludeContent catches its own mail errors. A missing VENDOR_NAME or MODEL,
                // a failed personality lookup, or a failed delete or insert reaches this catch and
                // gives the failure message.
                addExcludeContent(request);
            }
            catch (Exception e) {
		isSuccessMsg = false;
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		logger.log(Level.SEVERE,"Issue in adding Exclude Criteria ..... ",e);
            }
	    NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
	    return WebViewAPI.sendResponse(request, response, isSuccessMsg, msgKey, null);
    }
    
    private void addExcludeContent(HttpServletRequest request)throws Exception{

        // VENDOR_NAME and MODEL must be present, and a missing one throws before any database
        // change. The trimmed vendor name is resolved to a personality id, and a blank or missing
        // EXCLUDE_EMAIL becomes Not Specified so the mail text always has a sender value.
        Long personalityId = NCMServerUtil.getPersonalityID(request.getParameter("VENDOR_NAME").trim());
        String fromEmailId = request.getParameter("EXCLUDE_EMAIL");
        if(fromEmailId == null ||fromEmailId.trim().equals("")){fromEmailId="Not Specified";}
        String excContent = request.getParameter("MODEL").toString().trim();
try
{
	 // An edit is done as delete then insert. A failed delete is printed and rethrown, so no new
	 // row is added.
	 String criteriaID = request.getParameter("CRITERIA_ID");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            if(criteriaID != null){
Criteria cri = new Criteria(new Column("CustExcludeCriteria","CRITERIA_ID"),criteriaID,QueryConstants.EQUAL);
persistence.delete(cri);
                }
}catch(Exception ex){ex.printStackTrace(); throw ex;}
        try{
            // The insert runs before any mail attempt, so a mail or upload failure never undoes
            // the new row.
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

            DataObject custExcObj = new WritableDataObject();
            Row custExcludeRow = new Row("CustExcludeCriteria");
            custExcludeRow.set("PERSONALITYID",personalityId);
            custExcludeRow.set("CRITERIA",excContent);
            custExcObj.addRow(custExcludeRow);
            persistence.add(custExcObj);

            //sending mail
            String sendMail = request.getParameter("SENDEMAIL");
            // Mail goes out only when SENDEMAIL is exactly the string true; any other value, or
            // none, skips it.
            if((sendMail != null) && (sendMail.equals("true"))){

                ArrayList toMailList = new ArrayList();
                toMailList.add("support@vendor.example");
                String emessage = I18N.getMsg("ncm.tools.NCMAddExcludeCriteria.message",new Object[]{request.getParameter("VENDOR_NAME").trim(),excContent,fromEmailId,I18N.getMsg("ncm.vct.Device_Expert")});

                // sending mail to support
                try {
		EmailReportUtil.getInstance().sendEmail("support@vendor.example",toMailList,null,"ExcludeCriteria Addition Information",emessage,null);
			} catch(Exception ex) {
				logger.log(Level.FINEST,"Issue in sending Exclude Criteria email .. Trying to upload file to bonitas ");
				// Runs when sending fails: the same message is written to logs/Exclude_Criteria
				// under server.dir, replacing any earlier copy, and handed to uploadFile. Failures
				// here are logged at FINEST and swallowed, so the add still reports success.
				try {
					String home = System.getProperty( "server.dir" );
					char sep = File.separatorChar;
 					String fileName = home + sep + "logs" + sep + "Exclude_Criteria";
					createFile(fileName,emessage);
					NCMClientUtil.getInstance().uploadFile(fileName,"support@vendor.example",emessage);
				} catch(Exception e) {
					logger.log(Level.FINEST,"Issue in uploading ExcludeCriteria file to Bonitas");
				}
			}	
	    }
        }catch(Exception e){
	    logger.log(Level.FINEST,"Issue in adding Exclude Criteria");	
	    throw e;
        }
    }

    /**
     * Looks up the NCMPersonality row with this id and returns its DISPLAYNAME, taking the first
     * value if several rows come back.
     */
    private String getPersonalityName(Long personalityID)throws Exception{
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMPersonality"));
        queryImpl.addSelectColumn(new Column("NCMPersonality","*"));

        Criteria cri = new Criteria(new Column("NCMPersonality","PERSONALITYID"),personalityID,QueryConstants.EQUAL);
        queryImpl.setCriteria(cri);

        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        return (String)dobj.getFirstValue("NCMPersonality", "DISPLAYNAME");
    }

    /**
     * From processPreRendering this is reached only with CRITERIA_ID set, so it takes the second
     * branch. There the id must parse as a long, and the row's personality id is turned into its
     * display name for PERSNAME, next to the raw CRITERIA text.
     */
    public void setAttributesIntheContext(HttpServletRequest request)throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	    if(request.getParameter("CRITERIA_ID") == null){
	SelectQuery sq = new SelectQueryImpl( new Table("CustExcludeCriteria"));
		sq.addSelectColumn(new Column("CustExcludeCriteria","CRITERIA"));
		sq.addSelectColumn(new Column("CustExcludeCriteria","PERSONALITYID"));
	        DataObject excludeDO = persistence.get(sq);
	        request.setAttribute("excludeDo", excludeDO);
	    }else{
if(request.getParameter("CRITERIA_ID") != null){
        Long criteria_id = new Long(request.getParameter("CRITERIA_ID"));
        Row row = new Row("CustExcludeCriteria");
        row.set("CRITERIA_ID",criteria_id);
	DataObject dobj= persistence.get("CustExcludeCriteria",row);
	Long persId = (Long) dobj.getFirstValue("CustExcludeCriteria","PERSONALITYID");
        request.setAttribute("PERSNAME",getPersonalityName(persId));
	request.setAttribute("CRITERIA",dobj.getFirstValue("CustExcludeCriteria","CRITERIA"));
}}}

// Creates a file containing the string passed
private void createFile(String fileName, String message)
{
        // Any earlier file is truncated. Write errors are printed, not thrown, so the caller goes
        // straight on to the upload, and the stream is closed in finally.
        PrintStream out=null;
        try
        {
                File fout = new File(fileName);
                out = new PrintStream(fout);
                out.println(message);
        }
        catch(Exception ex)
        {
                ex.printStackTrace();
        }
        finally
        {
                if(out != null){
                        out.close(); }
        }
}

}
