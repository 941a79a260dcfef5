/*
 * Builds a nipper HTML report for the device named by the RESOURCEID request parameter.
 * updateViewModel loads that device's current running configuration and gets a device-type switch
 * from getDeviceTypeOption and the static map. It writes the configuration to a temporary file,
 * runs the tool under a class-wide lock, then deletes the file. drain threads discard the child's
 * output so that waitFor can return. Three boolean request attributes, plus REPORT_URL on success,
 * tell the page what happened, and getTitle names the page from REPORT_TYPE.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * Runs the external nipper tool on a device's current running configuration and publishes the
 * outcome as request attributes.
 */
public class NipperReportViewController extends DefaultViewController
{
    
    private static Logger logger = Logger.getLogger(NipperReportViewController.class.getName());
    /**
     * Filled once in the static block and only read afterwards, by getDeviceTypeOption.
     */
    private static HashMap deviceTypeOptionMap = null;
    /**
     * Static, so it serializes file writing, tool runs and deletion across all requests. File
     * names depend only on the resource id, so two requests for one device would otherwise share
     * the same input and report files.
     */
    private static final Object REPORT_LOCK = new Object();
    /**
     * Maps a device template or personality name to the nipper device-type switch.
     */
    static
    {
        try
        {
           deviceTypeOptionMap = new HashMap();
           deviceTypeOptionMap.put("CiscoFirewall",              "--pix");
           deviceTypeOptionMap.put("CiscoASA",                   "--asa" );
           deviceTypeOptionMap.put("Cisco_PIX_Firewall_FWSM",    "--fwsm");
           deviceTypeOptionMap.put("CiscoRouter",                "--ios-router");
           deviceTypeOptionMap.put("CiscoSwitch",                "--ios-switch");
           deviceTypeOptionMap.put("CiscoCatOSSwitch",           "--catos");
           deviceTypeOptionMap.put("CiscoContentSwitch",         "--css"   );
           deviceTypeOptionMap.put("NetscreenFirewall",          "--netscreen");
           deviceTypeOptionMap.put("NortelPassportSwitch",       "--passport");
           deviceTypeOptionMap.put("CheckPointFirewall",         "--fw1"        );
       }
       catch(Exception ex)
       {
           logger.log(Level.SEVERE, "Exception while initializing the DeviceTypeOption map.", ex);
       }
    }
    
    /**
     * Every event redirects to the root view URL.
     */
    public ActionForward processEvent(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String eventType)throws Exception {
        // The view context, request and event type are not consulted; only the request is used, to
        // find the root URL.
        ActionForward forward = new ActionForward(WebViewAPI.getRootViewURL(request));
        return forward;
    }
    
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        VersionUtils versionUtils  = VersionUtils.getInstance();
        // The three flags start pessimistic except isSupportedPersonality. A missing configuration
        // or an exception therefore still reports the personality as supported.
        boolean isVersionAvailable = false;       
        boolean isExecutionSuccessful = false;
        boolean isSupportedPersonality = true;      
        try
        {
            String resourceId = request.getParameter("RESOURCEID");
            String reportType = request.getParameter("REPORT_TYPE");
            logger.log(Level.FINEST, "Given values : ResourceID={0}, ReportType={1}", new Object[] {resourceId, reportType});
            // A missing or non-numeric RESOURCEID throws here and is caught below, leaving both
            // flags false.
            DataObject versionDO    = versionUtils.getCurrentRunningConfigDO(new Long(resourceId));
            // If there is no NCMVersion table, nothing runs, both flags stay false, and the parent
            // still updates the view model.
            isVersionAvailable      = versionDO.containsTable("NCMVersion");
            if(isVersionAvailable)
            {
                // Returns null when neither the template name nor the personality name is a key of
                // the map.
                String deviceTypeOption = this.getDeviceTypeOption( new Long(resourceId));
                if(deviceTypeOption != null)
                {                        
                    // The same server home holds both the tool and the reports directory.
                    String serverHome   = NCMServerUtil.SERVER_HOME;                    
                    String nipper = null;
                    // On Windows the paths are quoted so the command line keeps a server home
                    // containing spaces as one argument.
                    if(ImportUsersUtil.isWindows()){
                    	// The tool path always uses forward slashes, while the report paths below
                    	// use File.separator.
                    	nipper = "\""+serverHome+"/nipper/nipper"+"\"";
                    }
                    else{
                        nipper = serverHome+"/nipper/nipper";
                    }
                    String reportHome   = serverHome+File.separator+"reports";                    
                    File reportHomeDir  = new File(reportHome );
                    // Creates only the last directory level; an existing directory is fine, and
                    // the result is ignored.
                    reportHomeDir.mkdir();
                    
                    // File names are keyed by resource id. Resource 42 uses
                    // reports/42_RunningConfig_ForReport.txt and
                    // reports/SecurityAuditReport_For_42.html.
                    String fileURL           = reportHome+File.separator+resourceId+"_RunningConfig_ForReport.txt";
                    String reportURL         = reportHome+File.separator+"SecurityAuditReport_For_"+resourceId+".html";
                    
                    synchronized(REPORT_LOCK) {
                    versionUtils.writeConfigurationInFile(versionDO, fileURL);                    
                    String productName = NCMMessageUtil.getInstance().getProductName();
                    // Runtime.exec(String) splits on whitespace, so spaces become &nbsp; to keep
                    // the name one argument. The HTML report then shows them as spaces.
                    productName = productName.replaceAll(" ","&nbsp;");
                    // DeviceConfigurationReport selects --no-audit; any other value, including
                    // null, selects --no-config.
                    String reportTypeOption = (reportType!=null&&reportType.equals("DeviceConfigurationReport"))?"--no-audit":"--no-config";
                    // Reads the system property nipper.debug.
                    String debugOption = Boolean.getBoolean("nipper.debug")?" --debug":"";
                    StringBuffer cmdBuffer  = new StringBuffer();   
                    cmdBuffer.append(nipper);
                    if(ImportUsersUtil.isWindows()){
                    	cmdBuffer.append(" --input=").append("\""+fileURL+"\"").append(" --report=").append("\""+reportURL+"\"");
                    }
                    else{
                    	cmdBuffer.append(" --input=").append(fileURL  ).append(" --report=").append(reportURL);
                    }
                    cmdBuffer.append(" --company-name=").append(productName );
                    // The trailing space after --no-appendix and the leading space added to
                    // reportTypeOption keep the two switches as separate arguments.
                    cmdBuffer.append(" --no-appendix ").append(deviceTypeOption).append(" "+reportTypeOption);
                    // When nipper.debug is set, --debug lands just before --force.
                    cmdBuffer.append(debugOption);
                    cmdBuffer.append(" --force");
                    String command = cmdBuffer.toString();
                    logger.log(Level.FINEST, "Command to be executed : "+command);
                    try
                    {
                        Runtime runtime = Runtime.getRuntime();
                        Process process = runtime.exec(command);
                        // Closes the child's standard input so it sees end of input at once if it
                        // reads any.
                        process.getOutputStream().close();
                        // Each stream gets its own reader thread. A child that fills an unread
                        // output or error pipe would block, and then waitFor would never return.
                        drain(process.getInputStream());
                        drain(process.getErrorStream());
                        // Blocks the request until the process exits. Success here means it ran
                        // and exited, whatever its exit status.
                        process.waitFor();
                        // REPORT_URL carries the file-system path of the HTML file, not a web URL.
                        // It is set only after waitFor returns without an exception.
                        request.setAttribute("REPORT_URL", reportURL);
                        logger.log(Level.FINEST, "Report successfully generated.");
                        isExecutionSuccessful = true;
                    }
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception while executing the nipper reports", e);
                    }
                    // The configuration copy is deleted whether or not the tool ran.
                    File file = new File( fileURL);
                    // Runs inside the lock, so the next request for the same resource cannot write
                    // its file before this one is removed.
                    boolean deleteStatus = file.delete();
                    logger.log(Level.FINEST, "Configuration file deletion status : "+deleteStatus);
                    }
                }
                else
                {
                    logger.log(Level.INFO, "Unsupported device type. Hence return ....");
                    isSupportedPersonality = false; 
                    // This return skips super.updateViewModel, but the finally block still sets
                    // IS_SUPPORTED_PERSONALITY to false.
                    return;
                }
            }
        }
        catch(Exception ex) {
            // Also catches failures from the database lookup in getDeviceTypeOption. In that case
            // isSupportedPersonality stays true.
            logger.log(Level.SEVERE, "Exception while fetching data for nipper reports", ex);
        }
        finally
        {
            // The finally block runs on every path, including the early return for an unsupported
            // type, so the page always receives all three attributes.
            request.setAttribute("IS_VERSION_AVAILABLE"       , new Boolean(isVersionAvailable));
            request.setAttribute("IS_EXECUTION_SUCCESSFUL"    , new Boolean(isExecutionSuccessful));
            request.setAttribute("IS_SUPPORTED_PERSONALITY"   , new Boolean(isSupportedPersonality));
        }
        // Reached only after the try block finishes or its exception is caught, never after the
        // unsupported-type return.
        super.updateViewModel(viewCtx);  
    }
    
    /**
     * Returns at once; the background thread does the reading.
     */
    private static void drain(final InputStream in)
    {
        Thread t = new Thread() {
            public void run() {
                try {
                    byte[] buf = new byte[4096];
                    // Bytes are discarded; only reaching end of stream matters. Read errors just
                    // end the loop, and the stream is closed either way.
                    while(in.read(buf) != -1) { }
                }
                catch(IOException e) { }
                finally {
                    try { in.close(); } catch(IOException e) { }
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if a child process never closes its streams.
        t.setDaemon(true);
        t.start();
    }
    
    /**
     * This method will return nipper deviceTypeOption for devicePersonality
     *
     **/
    public  String getDeviceTypeOption(Long resourceID) throws Exception
    {
        SelectQuery sq   = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources"          ,"*"));
        sq.addSelectColumn(new Column("NCMPersonality"     ,"*"));
        sq.addSelectColumn(new Column("NCMDeviceTemplate"  ,"*"));
        // All joins are inner joins. A resource lacking resources info, a device template or a
        // personality link contributes no row.
        sq.addJoin(new Join("Resources"                   , "NCMResourcesInfo"        , new String[]{"RESOURCEID"      }, new String[]{"RESOURCEID"      }, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo"            , "NCMDeviceTemplate"       , new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        // Personalities are reached through the device template id, not directly from the
        // resource.
        sq.addJoin(new Join("NCMResourcesInfo"            , "NCMDevicePersonality"    , new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMDevicePersonality"        , "NCMPersonality"          , new String[]{"PERSONALITYID"   }, new String[]{"PERSONALITYID"   }, Join.INNER_JOIN));
        Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"), resourceID, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
  
        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
        
        String personalityName    = (String) dobj.getFirstValue ("NCMPersonality"   ,"PERSONALITYNAME");
        String deviceTemplateName = (String) dobj.getFirstValue ("NCMDeviceTemplate","TEMPLATENAME");
        logger.log(Level.INFO, "Retrived info for ResourceID={0} => PersonalityName={1}, DeviceTemplateName={2}", new Object[] {resourceID, personalityName, deviceTemplateName});
        String deviceTypeOption   = null;
        // The template name is tried first, and the personality name only if the template has no
        // entry. A template CiscoRouter gives --ios-router whatever the personality; an unlisted
        // template with personality CiscoASA gives --asa.
        deviceTypeOption          = (String)deviceTypeOptionMap.get(deviceTemplateName);
        if(deviceTypeOption == null) {
            deviceTypeOption          = (String)deviceTypeOptionMap.get(personalityName);
            if(deviceTypeOption == null) {
                logger.log(Level.SEVERE, "Nipper report not supported this personality. PersonalityName={0}, DeviceTemplateName={1}", new Object[] {personalityName, deviceTemplateName});
            }
        }
        logger.log(Level.INFO, "DeviceTypeOption = "+deviceTypeOption);
        return deviceTypeOption;
    }    
    
    @Override
    public String getTitle(ViewContext viewCtx) throws Exception
    {
        // Only the two exact REPORT_TYPE values get fixed titles; a missing or other value uses
        // the parent's title.
        String reportType = viewCtx.getRequest().getParameter("REPORT_TYPE");
        if(reportType!=null && reportType.equals("DeviceConfigurationReport"))
        {
            return "Configuration Analysis Report";
        }  
        else if(reportType!=null && reportType.equals("SecurityAuditReport")) {
            return "Security Audit Report";
        }
        return super.getTitle(viewCtx);
    }
}
