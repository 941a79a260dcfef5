package com.adventnet.ncm.client.action;

import com.adventnet.persistence.DataAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base class for all the server related transactions.
 * 
 *
 */

public abstract class TxnAction extends Action {
	
	//Logger instance for logging purpose.
	private Logger logger = Logger.getLogger(TxnAction.class.getName());
	
	/**
	 * Runs executeInTxn inside a transaction; commits unless the transaction
	 * is marked for rollback, in which case it is rolled back.
	 * 
	 */
	public final ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		
		TransactionManager txnManager = DataAccess.getTransactionManager();
		ActionForward actionForwardResult =  null;
		try {
			txnManager.begin();
			actionForwardResult = executeInTxn(mapping,form,request,response);
			// Status 1 is STATUS_MARKED_ROLLBACK in javax.transaction.Status; work that marked the
			// transaction for rollback is not committed.
			if(txnManager.getStatus() !=1){
				txnManager.commit();
			}
		} catch (Exception exe) {
			// Marks any transaction still on the thread so the finally block rolls it back, then
			// rethrows the original exception.
			try {
				txnManager.setRollbackOnly();
			} catch (Exception markexe) {
				logger.log(Level.WARNING, "Could not mark transaction for rollback", markexe);
			}
			throw exe;
		}
		finally {
			try {
				// Runs after both commit and failure; a rollback error is logged without its
				// exception and does not replace the result or the exception already thrown.
				if(txnManager.getStatus() ==1){
					txnManager.rollback();
				}
				
			}
			catch (Exception rollbackexe) {
				logger.log(Level.SEVERE, "Exception in rollingback transaction");
			}
		}
		return actionForwardResult;
	}
	
	/**
	 * Intended to be overridden by modules with actual fetch of required information and return relative path to be paged
	 */
        public abstract ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
