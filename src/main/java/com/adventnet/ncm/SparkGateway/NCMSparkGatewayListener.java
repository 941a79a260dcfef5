/*
 * Hands recorded-session audit updates to one background worker. Callers enqueue an audit ID, a
 * recorded file path and a folder-deletion flag, and the worker takes each entry in arrival order
 * and writes it to the audit store through NCMAudit. The queue and worker are static, so every
 * caller shares them, and the constructor reached through getInstance starts the worker thread. A
 * separate instance flag holds whether the spark state has changed; only its getter and setter
 * touch it.
 */
package com.adventnet.ncm.SparkGateway;

import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.util.NCMServerUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMSparkGatewayListener {
	private volatile static NCMSparkGatewayListener instance = null;
	private static final Logger LOGGER = 
		Logger.getLogger(NCMSparkGatewayListener.class.getName());

	/**
	 * Unbounded queue, so put waits only if the thread is interrupted, never for capacity.
	 */
	private static  LinkedBlockingQueue<HashMap> recordedFileQueue = new LinkedBlockingQueue<HashMap>();
	private static UpdateRecordedFileInDB thread = null;
	private boolean isNCMSparkChanged = false;
	
	public static NCMSparkGatewayListener getInstance(){
		if(instance == null){
			synchronized(NCMSparkGatewayListener.class){
				// Re-checked inside the lock so two threads that both saw null still create only
				// one instance.
				instance = instance == null ? new NCMSparkGatewayListener() : instance;
			}
		}
		return instance;
	}
	
	private NCMSparkGatewayListener(){
		if(thread == null){
			thread = new UpdateRecordedFileInDB();
			new Thread(thread).start();
		}
	}
	
	class UpdateRecordedFileInDB implements Runnable {
		HashMap sessionMap = new HashMap();
		InputStream failureStream = new ByteArrayInputStream("Server stopper during session recording, file not available".getBytes());
		
		public void run(){
			// Runs for the life of the thread; take blocks until an entry arrives, and the catch
			// below logs a failed entry so the loop moves on to the next one.
			while(true){
				FileInputStream fis = null;
				try{
					sessionMap = recordedFileQueue.take();
					if(sessionMap != null){
						Long auditID = null;
						String recordedFilePath = null;
						auditID = (Long)sessionMap.get("auditID"); 
						 recordedFilePath = (String)sessionMap.get("recordedFilePath");
						 boolean deleteFolder = (Boolean)sessionMap.get("deleteFolder");
						// The file path is stored against the audit ID first, then the second
						// update is called with true and the deletion flag taken from the queued
						// entry.
						NCMAudit.getInstance().updateDBWithFileName(auditID,recordedFilePath);
						NCMAudit.getInstance().updateDatabaseWithRecordedFile(auditID, true,deleteFolder);
					}
				}
				catch(Exception e){
					LOGGER.log(Level.SEVERE,"Exception while updating recorded file in DB",e);
				}
				finally{
					NCMServerUtil.closeStream(fis);
					NCMServerUtil.closeStream(failureStream);
				}
			}
		}
	}
	 
	/**
	 * Builds a map with the three keys the worker reads and returns without waiting for the
	 * database update; if put is interrupted, the entry is logged and dropped.
	 */
	public void addRecordedFileToQueue(Long auditID, String recordedFilePath,boolean deleteFolder){
		try{
			HashMap sessionMap = new HashMap();
			sessionMap.put("auditID", auditID);
			sessionMap.put("recordedFilePath", recordedFilePath);
			sessionMap.put("deleteFolder", deleteFolder);
			recordedFileQueue.put(sessionMap);
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"::: Exception in NCMSparkGatewayListener -> addRecordedFileToQueue :::",e);
		}
	}
	
	public boolean getNCMSparkState(){
		return this.isNCMSparkChanged;
	}
	
	public void setSparkStateChange(boolean value){
		this.isNCMSparkChanged = value;
	}
}
