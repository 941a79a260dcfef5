/*
 * Serves the page that turns configuration change tracking through syslog on or off for chosen
 * devices. processPreRendering turns the RESOURCEID parameters into longs for NCMServerUtil to put
 * into the request. processEvent builds one SyslogChangeDetectionInputData per device from the
 * vendor-grouped form fields, holding the syslog host address and, when enabling, the logging
 * level. It marks the devices in progress through DeviceMgmtUtils and hands the list to a
 * SyslogChangeDetectionTask. That task runs 100 ms later on the shared scheduled executor, so the
 * page returns before any device is configured.
 */
package com.adventnet.ncm.client.syslog;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 *  This class is view class for
 *  Enable/Disable Configuration Change Tracking page through syslog listener.
 */
public class NCMSyslogConfigViewController extends DefaultViewController {

    /**
     * The Logger instance
     */
    private static Logger logger = Logger.getLogger(NCMSyslogConfigViewController.class.getName());

    /**
     * This method is called by NextGen Client framework before rendering the
     * view. The selected resource ids are used to set attributes in request.
     *
     * @param viewCtx  ViewContext object
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @param viewUrl  Current view URL
     *
     * @throws Exception Exception
     *
     * @see com.adventnet.client.view.web.DefaultViewController#processPreRendering(ViewContext,HttpServletRequest,HttpServletResponse,String)
     * @see ViewContext
     */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl)throws Exception
	{
	    Connection conn = null;
	    DataSet ds = null;
        try {
            logger.log(Level.FINEST,"processPreRendering called in NCMSyslogConfigViewController");
            // getParameterValues returns null when no RESOURCEID is sent, and a non-numeric id
            // makes the Long constructor throw; either error leaves this method, since only a
            // finally follows.
            String[] resourceIds =  request.getParameterValues("RESOURCEID");
            int len = resourceIds.length;
            long[] ids = new long[len];
            for (int i = 0; i < len; i++) {
                ids[i] = new Long(resourceIds[i]).longValue();
            } //end for

            NCMServerUtil.setAttributesInRequest(ids,request);
            return super.processPreRendering(viewCtx,request,response,viewUrl);
        } //end try
        finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
	}

    /**
     * Right now, there is no differentiation in the processEvent method
     * based on the eventType.
     * This method schedules the operation / action
     * "EnableConfigChangeTrackingThruSyslog" or "DisableConfigChangeTrackingThruSyslog"
     * for the selected devices, depending on the tracking option chosen in the client
     *
     * @param viewCtx ViewContext
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param eventType Event type
     * @return an ActionForward object
     * @throws Exception Exception
     * @see ViewContext
     * @see com.adventnet.client.view.web.ViewContext#getModel()
     */
    public ActionForward processEvent(ViewContext viewCtx,	HttpServletRequest request,	HttpServletResponse response, String eventType) throws Exception{
        DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
        logger.log(Level.FINEST,"processEvent called in NCMSyslogConfigViewController");
        String msgKey = "ncm.changeTrackingConfigThruSyslogEnableSuccess";
		boolean isSuccessMsg = true;
		
		try	{
			String loginName = request.getUserPrincipal().getName();
            String trackingOption = request.getParameter("TRACKING_OPTION");
            logger.finest("Tracking Option is : "+trackingOption);
            ArrayList cctInputData = new ArrayList();
            String operationName = "EnableConfigChangeTrackingThruSyslog";
            // Only the exact value "disabled" switches to the disable operation and message; any
            // other value, including "enabled", keeps enabling, and a missing TRACKING_OPTION
            // throws and is reported as a failure.
            if(trackingOption.equals("disabled"))
            {
                operationName = "DisableConfigChangeTrackingThruSyslog";
                msgKey = "ncm.changeTrackingConfigThruSyslogDisableSuccess";
            }
            String localIpAddr = NCMServerUtil.getSyslogServerAdd();
            String ipFromUserInput = request.getParameter("SYSLOGSERVERIP");
            logger.finest(" User Input IP : "+ipFromUserInput);
            logger.finest("Host IpAddress : "+localIpAddr);
            NCMLookupUtil.getInstance().getPersistence();
            String [] vendors = request.getParameterValues("VENDOR");
            List dataToBeScheduled = new ArrayList();
            List resourceIdListForInprogressStatus = new ArrayList();
            // Each VENDOR value names its own form fields: the vendor name followed by
            // _LOGGING_LEVEL holds the level, and followed by _DEVICES holds that vendor's device
            // ids.
            for (int i = 0; i < vendors.length; i++) {
                logger.finest("Vendor is : "+vendors[i]);
                String loggingLevel = request.getParameter(vendors[i]+ "_LOGGING_LEVEL");
                String loggingLevelNumber = null;
                if (loggingLevel != null) {
                    // The level arrives as name,number and is split at the first comma: for
                    // "errors,3" the comma is at index 6, so loggingLevelNumber is "3" and
                    // loggingLevel is "errors". Without a comma indexOf gives -1 and substring(0,
                    // -1) throws, which the generic catch reports as a failure.
                    int indexOfComma = loggingLevel.indexOf(',');
                    loggingLevelNumber = loggingLevel.substring(indexOfComma+1, loggingLevel.length());
                    loggingLevel = loggingLevel.substring(0, indexOfComma);
                    logger.finest("Logging Level is : "+loggingLevel);
                    logger.finest("Logging Level Number is : "+loggingLevelNumber);
                }
                String [] deviceList = request.getParameterValues(vendors[i]+ "_DEVICES");
                for (int k = 0; k < deviceList.length; k++) {
                    Long resourceId = new Long(deviceList[k]);
                    String natIP = NCMServerUtil.getServerNATIP(resourceId);
                    HashMap userInputProperties = new HashMap();
                    // When the user kept the server's own syslog address, each device gets the
                    // server NAT IP known for it, or the local address if it has none; any other
                    // entered address is used as is for every device.
                    if (localIpAddr.equals(ipFromUserInput)) {
                        if (natIP != null) {
                            userInputProperties.put("HostIpAddress", natIP);
                        } else {
                            userInputProperties.put("HostIpAddress", localIpAddr);
                        }
                    } else {
                        userInputProperties.put("HostIpAddress", ipFromUserInput);
                    }
                    logger.finest("ResourceId is : "+resourceId);
                    // A level is sent only when the option is exactly "enabled" and a level was
                    // chosen, so disabling never carries one.
                    if (trackingOption.equals("enabled") && loggingLevel != null)
                    {
                        userInputProperties.put("LoggingLevel", loggingLevel);
                        userInputProperties.put("LoggingLevelNumber", loggingLevelNumber);
                    }
                    resourceIdListForInprogressStatus.add(resourceId);
                    SyslogChangeDetectionInputData data = new SyslogChangeDetectionInputData(resourceId, loginName, operationName, userInputProperties);
                    dataToBeScheduled.add(data);
                }
            }
            // The list returned by performStatusCheck replaces the collected ids, and only the ids
            // in it get the in-progress status; dataToBeScheduled keeps every device.
            resourceIdListForInprogressStatus = deviceMgmtUtils.performStatusCheck(resourceIdListForInprogressStatus);
            Long [] resourceIdArr = (Long[]) resourceIdListForInprogressStatus.toArray(new Long[resourceIdListForInprogressStatus.size()]);
            deviceMgmtUtils.setInprogressStatusForSyslogChangeTraking(resourceIdArr, loginName, operationName);
            SyslogChangeDetectionTask timerTask =  new SyslogChangeDetectionTask(dataToBeScheduled);
            // The task runs on the executor thread after 100 ms, so failures while configuring
            // devices are only logged there and never reach the message shown to the user.
            NCMClientUtil.getInstance().getScheduledExecutor().schedule(timerTask, 100L, TimeUnit.MILLISECONDS);
		}
        catch(NCMException e)
		{
			// An NCMException from any step above is reported as another operation in progress;
			// here msgKey holds the text from I18N.getMsg rather than a key.
			logger.log(Level.SEVERE,"Another Operation Inprgress....................",e);
			msgKey = I18N.getMsg("ncm.ConfigurationInProgressTryLater",new Object[0]);
			isSuccessMsg = false;
		}catch (Exception e){
			logger.log(Level.SEVERE,"Exception in processEvent of NCMSyslogConfigViewController",e);
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
		}
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

    /**
     * Per-device record filled on the request thread and read by SyslogChangeDetectionTask; as a
     * non-static inner class, each instance also keeps a reference to its controller.
     */
    class SyslogChangeDetectionInputData
    {
        public Long resourceId = null;
        public String loginName = null;
        public String operationName = null;
        public HashMap userInputProperties = null;

        public SyslogChangeDetectionInputData(Long rId, String loginNameStr, String operationNameStr, HashMap userInput)
        {
            this.resourceId = rId;
            this.loginName = loginNameStr;
            this.operationName = operationNameStr;
            this.userInputProperties = userInput;
        }
    }

    class SyslogChangeDetectionTask implements Runnable
    {
        List dataToSchedule = new ArrayList();

        public SyslogChangeDetectionTask(List syslogData)
        {
            this.dataToSchedule = syslogData;
        }

        /**
         * Configures the devices one at a time in list order; an exception for one device is
         * logged with its resource id and the loop moves on to the next.
         */
        public void run()
        {
            for (int i = 0; i < dataToSchedule.size(); i++) {
                SyslogChangeDetectionInputData data = (SyslogChangeDetectionInputData) dataToSchedule.get(i);
                try
                {
                    Long resourceId = data.resourceId;
                    String loginName = data.loginName;
                    String operationName = data.operationName;
                    HashMap userInputProperties = data.userInputProperties;
                    // The login name is passed for two parameters of
                    // configureForSyslogChangeTraking.
                    DeviceMgmtUtils.getInstance().configureForSyslogChangeTraking(resourceId, loginName, loginName, operationName, userInputProperties);
                }catch (Exception e){
                    logger.log(Level.SEVERE,"Exception in scheduling syslog change detection for resource " + data.resourceId,e);
                }
            }
        }
    }

}
