/*
 * Shows and saves three custom name/value column pairs kept in the NCMCustomColumnDetails table.
 * updateViewModel reads the first stored row and copies its six values into request attributes,
 * using "[NA]" for all of them when the table is empty. processEventInTxn deletes every existing
 * row and inserts one new row built from the request parameters, replacing blank input with
 * "[NA]". Both methods use the same COLUMN_NAMEn/COLUMN_VALUEn keys, so the form posts back the
 * names the view exposed. A failed save is logged, reported with a failure message and flags the
 * transaction for rollback.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class CustomColumnViewController extends TxnViewController {
private static Logger logger = Logger.getLogger(CustomColumnViewController.class.getName());
   /**
    * The "[NA]" defaults match what the save path stores for blank fields, so the page shows the
    * same text whether nothing was ever saved or a field was left empty.
    */
   public void updateViewModel(ViewContext viewCtx) throws Exception{
      HttpServletRequest request = viewCtx.getRequest();
      DataObject dObj = NCMServerUtil.getCustomColumnDetails();
      String columnName1 = "[NA]";
      String columnValue1 = "[NA]";
      String columnName2 = "[NA]";
      String columnValue2 = "[NA]";
      String columnName3 = "[NA]";
      String columnValue3 = "[NA]";
      // getFirstValue reads only the first row, which is enough because the save path leaves a
      // single row in the table.
      if (!dObj.isEmpty()) {
          columnName1 = (String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME1");
          columnValue1 =(String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNVALUE1");
          columnName2 = (String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME2");
          columnValue2 = (String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNVALUE2");
          columnName3 = (String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME3");
          columnValue3 = (String)dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNVALUE3");

      }
      request.setAttribute("COLUMN_NAME1",columnName1);
      request.setAttribute("COLUMN_VALUE1",columnValue1);
      request.setAttribute("COLUMN_NAME2",columnName2);
      request.setAttribute("COLUMN_VALUE2",columnValue2);
      request.setAttribute("COLUMN_NAME3",columnName3);
      request.setAttribute("COLUMN_VALUE3",columnValue3);
      // The six attributes are set before the base class builds the view model, so they are
      // already on the request when it runs.
      super.updateViewModel(viewCtx);
   }

    /**
     * Replaces the stored pairs by deleting and then inserting rather than updating in place,
     * which keeps the table at one row for updateViewModel to read.
     */
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
        String msgKey = "ncm.CustomColumnSuccess";
        boolean isSuccessMsg = true;
        try {
           SelectQuery queryImpl = (SelectQuery)new SelectQueryImpl(new Table("NCMCustomColumnDetails"));
           queryImpl.addSelectColumn(new Column("NCMCustomColumnDetails","*"));
           Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
           DataObject dObj = persistence.get(queryImpl);
           // Each row fetched by the select-all query above is deleted one at a time.
           for (Iterator itr = dObj.getRows("NCMCustomColumnDetails"); itr.hasNext();) {
               DataAccess.delete("NCMCustomColumnDetails", (Row)itr.next());
           }
           // A fresh data object is used so the new row goes to persistence as an insert, not as a
           // change to the rows just deleted.
           DataObject dObj1 = DataAccess.constructDataObject();
           String columnName1 = request.getParameter("COLUMN_NAME1");
           String columnValue1 = request.getParameter("COLUMN_VALUE1");
           String columnName2 = request.getParameter("COLUMN_NAME2");
           String columnValue2 = request.getParameter("COLUMN_VALUE2");
           String columnName3 = request.getParameter("COLUMN_NAME3");
           String columnValue3 = request.getParameter("COLUMN_VALUE3");
           Row customColumDetails = new Row("NCMCustomColumnDetails");
           // Only a blank or whitespace-only value becomes "[NA]"; other values are stored
           // untrimmed, so " x " is saved with its spaces. A missing parameter is null, so trim
           // throws and the save ends in the catch below.
           if ("".equalsIgnoreCase(columnName1.trim())) {
               columnName1 = "[NA]";
           }
           if ("".equalsIgnoreCase(columnValue1.trim())) {
               columnValue1 = "[NA]";
           }
           if ("".equalsIgnoreCase(columnName2.trim())) {
               columnName2 = "[NA]";
           }
           if ("".equalsIgnoreCase(columnValue2.trim())) {
               columnValue2 = "[NA]";
           }
           if ("".equalsIgnoreCase(columnName3.trim())) {
               columnName3 = "[NA]";
           }
           if ("".equalsIgnoreCase(columnValue3.trim())) {
               columnValue3 = "[NA]";
           }
           customColumDetails.set("COLUMNNAME1", columnName1);
           customColumDetails.set("COLUMNVALUE1", columnValue1);
           customColumDetails.set("COLUMNNAME2", columnName2);
           customColumDetails.set("COLUMNVALUE2", columnValue2);
           customColumDetails.set("COLUMNNAME3", columnName3);
           customColumDetails.set("COLUMNVALUE3", columnValue3);
           dObj1.addRow(customColumDetails);
           persistence.update(dObj1);
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception while adding/editing CustomColumn", ee);
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        // The user is sent back to the root view, where updateViewModel reloads whatever is now
        // stored.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
}
