/*
 * Runs each view event in a DataAccess transaction: processEvent, which is final, begins it, calls
 * the subclass's processEventInTxn, and commits or rolls back.
 */
package com.adventnet.ncm.client.view;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.struts.action.ActionForward;

public abstract class TxnViewController extends DefaultViewController 
{
    private Logger logger = Logger.getLogger(TxnViewController.class.getName()); 
    public final ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception 
    {
        TransactionManager txnManager = DataAccess.getTransactionManager();
        ActionForward actionForwardResult = null;

        try {
            txnManager.begin();
            actionForwardResult = processEventInTxn(viewCtx, request, response, eventType);
            // A subclass can mark the transaction rollback-only to cancel its work without
            // throwing; commit is skipped, the finally block rolls back, and its result is still
            // returned.
            if(txnManager.getStatus() != Status.STATUS_MARKED_ROLLBACK){
                    txnManager.commit();
            }
        }
        catch (Exception exe) {
            // The rollback is left to the finally block, and the original exception is rethrown.
            if (txnManager.getStatus() == Status.STATUS_ACTIVE) {
                txnManager.setRollbackOnly(); 
            }
            throw exe;
        }
        finally{
            try{
                if (txnManager.getStatus() == Status.STATUS_MARKED_ROLLBACK) {                       
                    txnManager.rollback();                      
                }
            }catch(Exception rollbackexe){
                logger.log(Level.SEVERE, "Exception in rollingback transaction");
            }
        }
        return actionForwardResult;
    }

    public abstract ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception;
}
