/*
 * Runs a follow-up step after a credential-update transaction finishes. afterCompletion does
 * nothing unless the status is committed. Otherwise it suspends the current transaction, begins a
 * new one, optionally starts a configuration backup for the stored resource ids, commits, and
 * finally resumes the suspended transaction. The Hashtable passed to the constructor supplies
 * BACKUP_STATUS, RESOURCEID as a Long array, and LOGIN_NAME.
 */
package com.adventnet.ncm.client.credential;

import com.adventnet.ncm.client.inventory.NCMConfigUploadAction;
import com.adventnet.persistence.DataAccess;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class SynchronizationInterface implements Synchronization{
    /**
     * Logs under NCMCredentialUtil's logger name, not this class's.
     */
    private static Logger logger = Logger.getLogger(NCMCredentialUtil.class.
                                                 getName());

    private Hashtable info = null;

    public SynchronizationInterface(Hashtable ht) {
	info = ht;
    }

    public void beforeCompletion() {

    }

    public void afterCompletion(int status) {
	logger.fine("Txn status in Credential synchronization infterface is "
			+status);
	// Rolled-back or unknown outcomes return here without any work.
	if (status != Status.STATUS_COMMITTED) {
	    return ;
	}
	// After commit, run the follow-up backup in a fresh transaction
	TransactionManager txnManager = DataAccess.getTransactionManager();
	Transaction suspendedTxn = null;
	try {
	    // The current transaction is suspended first, because a thread already tied to a
	    // transaction cannot begin another.
	    suspendedTxn = txnManager.getTransaction();
	    txnManager.suspend();
	    txnManager.begin();
	    // Only the exact string "true" enables the backup; a missing value or a Boolean counts as
	    // false.
	    boolean backupStatus = "true".equals(info.get("BACKUP_STATUS"));
	    Long[] resourceIds = (Long[]) info.get("RESOURCEID");
	    String protocol = (String) info.get("PROTOCOL");

	    if (backupStatus)	{
		String loginName = (String) info.get("LOGIN_NAME");
		String msg = "Automatic configuration backup taken after credential update";
		NCMConfigUploadAction confgBackupAction = 
		    new NCMConfigUploadAction();
		confgBackupAction.splitAndExecuteBackup(resourceIds, loginName,
							msg);
	    }
	    	
	    txnManager.commit();
	} catch(Exception e) {
	    logger.log(Level.SEVERE, 
		   "EXception in execution post txn routine of Credential update",
		   e);
	    // A failure rolls back only the new transaction, and a failed rollback is just logged.
	    try {
		txnManager.rollback();
	    } catch(Exception ee) {
		logger.log(Level.SEVERE, "Exception in rollingback transaction",
			   ee);
	    }
	}  finally {
	    try {
		// Resumes only when a transaction was associated at entry.
		if (suspendedTxn != null) {
		    txnManager.resume(suspendedTxn);		
		}
	    } catch(Exception e) {
		logger.log(Level.SEVERE, "Exception in resuming transaction",
			   e);
	    }
	}
    }

}
