/*
 * Fans each incoming alert out to two queues, each drained forever by its own background thread
 * that getInstance starts once. One queue feeds NCMSDPUtil requests and is filled only when its
 * backup-failure setting is "true". The other feeds NCMServiceNowUtil tickets and is filled only
 * while that service reports a connection. Both workers key tickets by ALARMCODE_source. They
 * treat severity "5" or "-1" as a clear that closes the ticket, and any other severity as raising
 * or updating one.
 */
package com.adventnet.ncm.api;

import com.adventnet.nms.alertdb.Alert;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMAlertListener {
	private static volatile NCMAlertListener instance = null;
	private static final Logger LOGGER = Logger.getLogger(NCMAlertListener.class.getName());
	/**
	 * Unbounded queues, so put never blocks the caller; take blocks the worker until an alert
	 * arrives.
	 */
	private static LinkedBlockingQueue<Alert> ncmQueue = new LinkedBlockingQueue<Alert>();
	private static LinkedBlockingQueue<Alert> ncmQueueServiceNow = new LinkedBlockingQueue<Alert>();
	/**
	 * Static and null-guarded, so at most one worker of each kind is started for the class.
	 */
	private static GenerateTicketForBackupFailure thread = null;
	private static GenerateTicketForBackupFailureServiceNow serviceNowThread = null;

	public static NCMAlertListener getInstance() {        
		if (instance == null) {
			synchronized (NCMAlertListener.class) {
				instance = instance == null ? new NCMAlertListener() : instance;
			}
		}
		return instance;
	}

	private NCMAlertListener() {
		if(thread == null) {
			thread = new GenerateTicketForBackupFailure();
			Thread t = new Thread(thread);
			t.start();
		}
		if(serviceNowThread == null) {
			serviceNowThread = new GenerateTicketForBackupFailureServiceNow();
			Thread t  = new Thread(serviceNowThread);
			t.start();
		}
	}

	/**
	 * This method would check for SDP Backup Failure settings
	 * and add the Alert received to queue accordingly.
	 * 
	 * @param alert
	 */
	public void addAlertToNCMQueue(Alert alert) {
		try
		{	
			String backupAlert = NCMSDPUtil.getInstance().isSDPBackupFailureEnabled();
			if(backupAlert!=null && backupAlert.equals("true"))
			{
				ncmQueue.put(alert); 
			}
			if(NCMServiceNowUtil.getInstance().isServiceNowConnected()) {
				ncmQueueServiceNow.put(alert); 
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMAlertListener -> addAlertToNCMQueue :::",e);
		}
	}

	/**
	 * Loops forever; each failure is caught per alert, so one bad alert does not stop the thread.
	 */
	class GenerateTicketForBackupFailureServiceNow implements Runnable
	{
		Alert alert=null;

		@Override
		public void run() {
			while(true){
				try{
					// LinkedBlockingQueue rejects nulls, so take never yields null here.
					this.alert = ncmQueueServiceNow.take();
					if(this.alert != null) {
						final Properties alertProps = this.alert.getProperties();
						final String entity = alertProps.getProperty("ALARMCODE") + "_" + alertProps.getProperty("source");
						final String severity = alertProps.getProperty("severity");
						String ticketId = NCMServiceNowUtil.getInstance().getTicketId(0L,entity);
						// A null severity throws here; the exception is logged and the loop moves
						// to the next alert.
						if(!(severity.equals("5")) && !(severity.equals("-1"))) {
							NCMServiceNowUtil.getInstance().raiseServiceNowBackFailureTicket(this.alert,ticketId);
						}else if(severity.equals("5") || severity.equals("-1")) {
							// The alert's priority is copied to ticketPriority before the ticket
							// is closed.
							alertProps.setProperty("ticketPriority", (alertProps.getProperty("priority")));
							NCMServiceNowUtil.getInstance().closeTicket(alertProps,ticketId,true);
						}
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					LOGGER.log(Level.SEVERE,"### ERROR IN RAISING TICKET IN SERVICE NOW FOR BACKUP FAILURE");
				}
			}
		}
	}

	/**
	 * Enriches each alert with its entity key and the backup operator for the source's resource,
	 * then opens, updates or closes an NCMSDPUtil request.
	 */
	class GenerateTicketForBackupFailure implements Runnable
	{
		Alert alert=null;

		@Override
		public void run() {
			while(true)
			{
				try
				{
					this.alert = ncmQueue.take();
					if(this.alert != null)
					{
						final Properties alertProps = this.alert.getProperties();
						final String entity = alertProps.getProperty("ALARMCODE") + "_" + alertProps.getProperty("source");
						final String severity = alertProps.getProperty("severity");
						final String source = alertProps.getProperty("source");
						alertProps.setProperty("entity", entity);
						alertProps.setProperty("severity", severity);
						// The source property is treated as an IP address and resolved to a
						// resource ID, and that ID is used to look up the backup operator.
						final String resourceID = String.valueOf(RESTApiQueryUtil.getInstance().getResourceFromIP(source));
						alertProps.setProperty("resourceID", NCMSDPUtil.getInstance().getOperatorForBackup(resourceID));
                        try {
							final Long ticketId  = NCMSDPUtil.getInstance().getTicketIDForRequest(0L,entity);
							final Map map = new HashMap();
							map.put("requestID", "-1L");
							map.put("requestType", entity);
							if(!(severity.equals("5")) && !(severity.equals("-1")))
							{
								// No existing ticket for this entity creates a new request;
								// otherwise the existing one is updated.
								if(ticketId == null){
									NCMSDPUtil.getInstance().addRequest(alertProps,map);
								}else{
									NCMSDPUtil.getInstance().updateRequest(alertProps,ticketId);
								}
							}
							//Severity CLEAR
							else if(severity.equals("5") || severity.equals("-1"))
							{
								// On clear, the request is updated with the final alert details
								// before it is closed.
								NCMSDPUtil.getInstance().updateRequest(alertProps,ticketId);
								NCMSDPUtil.getInstance().closeRequest(alertProps,ticketId);
							}
						} catch (final Exception e) {
							LOGGER.log(Level.SEVERE,"### Unable to process request. Check SDP Server settings..",e);
						}
					}
				}
				catch (final Exception e) {
					LOGGER.log(Level.SEVERE,"::: Exception in NCMSDPUtil -> GenerateTicketForBackup :::",e);
				}
			}
		}
	}

}
