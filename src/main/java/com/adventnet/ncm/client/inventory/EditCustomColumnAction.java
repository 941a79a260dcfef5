/*
 * Handles a two-step bulk edit of three custom column values for devices, keyed by IP address. In
 * the upload step, chosen when the mapping name is EditCustomColumnFileUploadForm, execute parses
 * the uploaded comma-separated file with validateCustomColumnFile, looks up resources whose IPv4
 * address is among the file's IPs, and puts the lookup result and the parsed map on the request
 * for the next page. In the update step, chosen by EditCustomColumnActionForm, execute reads
 * indexed resource IDs and values from the request and writes them into NCMResourceCustomColumn
 * rows, one resource at a time. The update step skips any value equal to "[NA]", the marker the
 * parser uses for a value not given.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * This class processes the comma separated custom column file that can have an or all of the data like IP addresses, Cust Col1 value, Cust Col2 value ,and Cust Col3 value, and update the custom columns of the corresponding custom columns for the devices if matches in data base.
 *
 */
public class EditCustomColumnAction extends Action {

    private static Logger logger = Logger.getLogger(EditCustomColumnAction.class.getName());

    /**
     * Chooses the step from mapping.getName(); a mapping with neither name falls through to the
     * empty success response at the end.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        final String IS_FILE_UPLOAD = "IS_FILE_UPLOAD";
        // Key of the form property that holds the uploaded file.
        final String IPUPDATE_CUSTOMCOLUMN_FILE_CONTENT = "IMPORT_CUSTOMCOLUMN_FILE_CONTENT";
        final String DEVICE_COUNT = "DEVICE_COUNT";
        // Request attribute under which the whole parsed map (count plus IP-to-values content) is
        // handed to the next page.
        final String IP_BASED_HASHMAP_CONTENT = "HASHMAP_CONTENTS";

        String msg = null;
        HashMap map = null;;
        String forwardurl1 = null;
        String forwardurl2 = null;

        Boolean  isfileUpload = Boolean.getBoolean(request.getParameter(IS_FILE_UPLOAD));
        boolean matchedDevies = false;

        if(mapping.getName().equals("EditCustomColumnFileUploadForm")) {
            forwardurl1 = request.getParameter("fwdurl1");
            forwardurl2 = request.getParameter("fwdurl2");
            boolean isSuccessMsg = true;
            boolean isInvalidFile = false;
            // Demo users are stopped here, before the uploaded file is read.
            if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
                NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
                return WebViewAPI.sendResponse(request, response, false, "This Operation is disabled for online demo", null, null);
            }
        
            try {
                DynaActionForm imageForm = (DynaActionForm) form;
                Map params = imageForm.getMap();

                FormFile formFile = (FormFile) params.remove(IPUPDATE_CUSTOMCOLUMN_FILE_CONTENT);
                InputStream fileContents = formFile.getInputStream();
                // Setting isInvalidFile before rethrowing lets the outer catch tell a malformed
                // file apart from a failure in the lookup that follows, and so pick the right
                // message.
                try{
                    map = validateCustomColumnFile(fileContents);
                }catch(Exception ex){
                    isInvalidFile = true;
                    throw ex;
                }
                
                int count  = (Integer) map.get(DEVICE_COUNT);

                SelectQuery query = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(false);
                query.addSelectColumn(new Column("NEComponent","*"));
                query.addSelectColumn(new Column("NEInterface","*"));
                query.addSelectColumn(new Column("IPv4Address","*"));

                HashMap fileContentMap = (HashMap) map.get("FILE_CONTENT");
                logger.finest("The file content map is" + fileContentMap);

                ArrayList ipAddressList = new  ArrayList();

                // Copies the file's IPs into an array for the IN criteria; the parser throws on a
                // file with no entries, so this list is never empty here.
                Iterator itr = fileContentMap.keySet().iterator();
                
                while(itr.hasNext()){
                    ipAddressList.add(itr.next());
                }

                // 8 = IN
                Criteria cr = new Criteria(new Column("IPv4Address","ADDRESS"), (String[]) ipAddressList.toArray(new String[ipAddressList.size()]), QueryConstants.IN);
                query.setCriteria(cr);
                
                DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(query);
                request.setAttribute("RESOURCE_DO",dobj);
                request.setAttribute(IP_BASED_HASHMAP_CONTENT, (Object) map);
                // The Resources table is absent when none of the file's IPs matched, and that case
                // falls into the "no matching device" message below.
                isSuccessMsg = dobj.containsTable("Resources");
                if(isSuccessMsg){
                    int deviceCount = 0;

                    // Counts matched resources by walking the Resources rows; the count is only
                    // put on the request on success.
                    Iterator itr1 = dobj.getRows("Resources");
                    while(itr1.hasNext()){
                        itr1.next();
                        deviceCount++;
                    }
                    
                    request.setAttribute("MATCHED_DEVICE_COUNT", new Integer(deviceCount));
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in BulkUpdateCustomColumn ", e);
                isSuccessMsg = false;
            }
            // Success forwards to fwdurl1 from the request; either failure sends no forward URL.
            if (isSuccessMsg) {
                msg = I18N.getMsg("ncm.EditCustomColumnCorrectFormat", new Object[0]);
                logger.log(Level.FINEST, "EditCustomColumn file entries are proper.");
                NCMClientUtil.addMsg(msg, true, request);

                return WebViewAPI.sendResponse(request, response, true, msg, null, forwardurl1);
            } else {
                
                // Any exception other than a parse failure, including a lookup error, is reported
                // as no matching device.
                if(isInvalidFile){
                    msg = I18N.getMsg("ncm.EditCustomColumnNotCorrectFormat", new Object[0]);
                    NCMClientUtil.addMsg(msg, false, request);
                
                }else{
                    msg = I18N.getMsg("ncm.NoMatchingDeviceFound", new Object[0]);
                    NCMClientUtil.addMsg(msg, false, request);
                }
                logger.log(Level.FINEST, "Custom column to be edited are not provided in the correct format:: ");
                return WebViewAPI.sendResponse(request, response, false, msg, null, null);
           }

         }
        else if(mapping.getName().equals("EditCustomColumnActionForm")){

             String displayname =null;
             String noOfdevices = null;

             boolean isSuccess = true;
             String msgKey = "ncm.EditCustomColumnSuccess";

             DataObject dobj = null;
             DataObject cusDobj = null;
             Row res_row = null;
             Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
             ArrayList resourceIdList = new ArrayList();
             Map resourcesMap = new HashMap();

             // If DEVICE_COUNT_JSP is missing or not a number, row stays 0 and the loop below
             // posts nothing, so no row is updated.
             noOfdevices = request.getParameter("DEVICE_COUNT_JSP");
             int row = 0;
             try{
                row = Integer.parseInt(noOfdevices);
             }
             catch(Exception ee){
                 ee.printStackTrace();
                 logger.finest("The exception is" +ee.getCause());
             }

             // For each index i, RESOURCEID_i must be a number: the Long constructor throws
             // otherwise, and as this loop is outside the try that exception leaves execute. A
             // repeated resource ID keeps only the last values in resourcesMap.
             for(int i=0;i<row;i++){

                 resourceIdList.add(new Long( request.getParameter("RESOURCEID_"+i)));


                 // The three posted values are kept as separate parts, as the upload step stores them.
                 String[] fullValue = {request.getParameter("COLUMNVALUE1_"+i), request.getParameter("COLUMNVALUE2_"+i), request.getParameter("COLUMNVALUE3_"+i)};
                 resourcesMap.put(new Long(request.getParameter("RESOURCEID_"+i)),fullValue);
             }

             Long resourceIdArray[] = (Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]);

             // 8 = IN
             Criteria crit2 = new Criteria(new Column("Resources", "RESOURCEID"), resourceIdArray, QueryConstants.IN);

             // Only resources returned by this query are updated; the check inside the loop below
             // skips any posted ID not in its result.
             SelectQuery queryImpl = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(false);
             queryImpl.addSelectColumn(new Column("NCMResourceCustomColumn","*"));

             queryImpl.setCriteria(crit2);

             // Runs outside the try, so a failure here leaves execute instead of setting the
             // failure message.
             DataObject dataObject1 = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);

             try {

                Iterator it = resourcesMap.keySet().iterator();
                Criteria cri;
                   while(it.hasNext()){
                        Object key = it.next();
                        // 0 = EQUAL
                        Criteria resCri = new Criteria(new Column("Resources", "RESOURCEID"), key, QueryConstants.EQUAL);
                        if (dataObject1 == null || !dataObject1.containsTable("Resources") || dataObject1.getRow("Resources", resCri) == null) {
                            logger.log(Level.WARNING, "Resource " + key + " is not accessible for the current user; skipping custom column update.");
                            continue;
                        }
                        cri = new Criteria(new Column("NCMResourceCustomColumn", "RESOURCEID"), key, QueryConstants.EQUAL);
                        // The custom column values are fetched afresh for each resource and
                        // persisted at the end of the same iteration, so each resource's change is
                        // saved on its own.
                        cusDobj = NCMServerUtil.getResourceCustomColumnValues();
                        res_row = cusDobj.getRow("NCMResourceCustomColumn", cri);
                        boolean res_row_null_check = false;
                        // A resource with no custom column row yet gets a new row keyed by its ID,
                        // which is added rather than updated below.
                        if (res_row == null)
                        {
                            res_row = new Row("NCMResourceCustomColumn");
                            res_row.set("RESOURCEID", key);
                            res_row_null_check = true;
                        }

                        String value1 = null;
                        String value2 = null;
                        String value3 = null;

                        String valHolder[] = (String[]) resourcesMap.get(key);

                        // There are always three parts, one for each posted column value.

                        value1 = valHolder[0];
                        value2 = valHolder[1];
                        value3 = valHolder[2];

                        // "[NA]" leaves the column as it is, or unset on a new row. A missing
                        // request parameter is null, which is not "[NA]", so null is passed to
                        // set.
                        if (!"[NA]".equals(value1)) {
                            res_row.set("COLUMNVALUE1", value1);
                            
                        }
                        if (!"[NA]".equals(value2)) {
                            res_row.set("COLUMNVALUE2", value2);

                        }
                        if (!"[NA]".equals(value3)) {
                            res_row.set("COLUMNVALUE3", value3);

                        }

                        if (res_row_null_check)
                        {
                            cusDobj.addRow(res_row);
                        }
                        else
                        {
                            cusDobj.updateRow(res_row);

                        }
                        // An exception in any iteration stops the loop; resources already
                        // persisted in earlier iterations keep their new values.
                        persistence.update(cusDobj);

                   }
                } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception thrown while updating the database", e);
                isSuccess = false;
                NCMClientUtil.getInstance();
                // Only on failure is the message key passed through removeSuccessWithFailure and
                // shown as a failure.
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
              }
              NCMClientUtil.addMsg(msgKey, isSuccess, request);

              // Both success and failure return to the root view; the outcome is carried only by
              // the message added just before.
              return new ActionForward(WebViewAPI.getRootViewURL(request));

        }

        // Reached only when the mapping name matches neither step.
        return WebViewAPI.sendResponse(request, response, true, "", null);
    }

    /**
     * Returns DEVICE_COUNT, the number of non-blank lines, and FILE_CONTENT, which maps each IP to
     * its three values {v1, v2, v3} with "[NA]" for any value not given.
     */
    public HashMap validateCustomColumnFile(InputStream fileContents) throws Exception{
        // Reads the file line by line and turns each non-blank line into an IP key and three
        // values, throwing NCMException when a line does not split into two to four parts or when
        // no line has content.
        BufferedReader br = null;
        HashMap map = new HashMap();
        new LinkedList();
        
        HashMap fileContentMap = new HashMap();
        int count = 0;
        boolean containsEmptyLine = false;
        try{

            br = new BufferedReader(new InputStreamReader(fileContents));

            String entries = br.readLine();
            while (entries != null)
            {

                // Trimming the whole line removes only outer whitespace; the parts after splitting
                // are not trimmed, so " Rack2" keeps its leading space.
                entries = entries.trim();
                if (entries.length() == 0) {
                    containsEmptyLine = true;
                    entries = br.readLine();
                    continue;
                }
                String[] components = entries.split(",");

                logger.finest("The components length is--" + components.length);

                
                if ((components.length < 2) || components.length>4 )
                   {
                       logger.log(Level.SEVERE, "Wrong EditCustomColumn file entry : "+ entries);
                       throw new NCMException(I18N.getMsg("ncm.IPNotInCorrectFormat", new Object[0]));
                   }

                else if (components.length==2)
                    //put n/a for values 2 and 3

                    fileContentMap.put(components[0],new String[]{components[1],"[NA]","[NA]"});

                 if (components.length==3)

                    if(components[1].equals("") || components[1].equals(" "))

                        fileContentMap.put(components[0],new String[]{"[NA]",components[2],"[NA]"});

                    else

                        fileContentMap.put(components[0],new String[]{components[1],components[2],"[NA]"});


                 if (components.length==4)
                {
                    if (((components[1].equals("") || components[1].equals(" ")) && (components[2].equals("")||components[2].equals(" "))))

                        fileContentMap.put(components[0],new String[]{"[NA]","[NA]",components[3]});

                    else if((components[1].equals("") || components[1].equals(" ")))

                        fileContentMap.put(components[0],new String[]{"[NA]",components[2],components[3]});

                    else if((components[2].equals("") || components[2].equals(" ")))

                        fileContentMap.put(components[0],new String[]{components[1],"[NA]",components[3]});

                    else

                        fileContentMap.put(components[0],new String[]{components[1],components[2],components[3]});

                 }
                 

                // Counted per non-blank line, so a repeated IP is counted twice while its later
                // line overwrites the earlier entry in fileContentMap.
                count++;
                entries = br.readLine();
            }

            // A file that is empty or holds only blank lines leaves count at 0 and is rejected.
            if(count == 0 || (count == 0 && containsEmptyLine)) {
                logger.log(Level.SEVERE, "INVALID EditCustomColumn file");
                throw new NCMException(I18N.getMsg("ncm.CustomColumnNotProper", new Object[0]));

            }

        }
        catch(Exception e){
           logger.log(Level.SEVERE, "Exception while accessing the EditCustomColumn input file stream.", e);
            throw e;

        }
        finally{
            try{
                // Closing the BufferedReader also closes the wrapped InputStreamReader and the
                // uploaded stream; if br was never created, the resulting exception is only
                // logged.
                br.close();
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while closing the file stream", e);
            }
            br = null;
        }

        map.put("DEVICE_COUNT", new Integer(count));
        map.put("FILE_CONTENT",fileContentMap );
        return map;
    }
}
