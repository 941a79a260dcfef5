/*
 * Drives a page that probes one host over SNMP. With no hostname parameter, it fills the form from
 * the saved discovery settings. With a hostname, it saves the submitted community, timeout,
 * retries and port, echoes them back to the form, and calls getOID. getOID sends a single GET for
 * sysDescr and sysObjectID and publishes both values. SHOW_RESULT marks a successful probe and
 * IS_ERROR marks any exception. getOID creates its own SnmpAPI and SnmpSession for each probe and
 * closes both in its finally block.
 */
package com.adventnet.ncm.client.tools.sysoid;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.UDPProtocolOptions;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMGetSysOIDViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(NCMGetSysOIDViewController.class.getName());
    /**
     * Well-known MIB-II scalar instances; the trailing .0 selects the single instance of each
     * object.
     */
    private String sysDescrOID = ".1.3.6.1.2.1.1.1.0";
    private String sysOID = ".1.3.6.1.2.1.1.2.0";
    /**
     * Passed to SnmpAPI.setDebug for every probe.
     */
    boolean debug = false;
    
    
    public String processPreRendering(ViewContext viewCtx,
        HttpServletRequest request, HttpServletResponse response,
        String viewUrl) throws Exception {
        
        logger.log(Level.FINEST, "processPreRendering called in NCMGetSysOIDViewController");
        
        String hostname = request.getParameter("hostname");
        
        // Whether a hostname is present decides between running a probe and only preparing the
        // form.
        if (hostname != null) {
            String community = request.getParameter("community");
            String timeout = request.getParameter("timeout");
            String retries = request.getParameter("retries");
            String port =    request.getParameter("port");
            
            logger.finest("Timeout : " + timeout +"  Retries : "+ retries);
            
            try {
                
                // Settings are saved before the probe, so they are kept even when the probe fails.
                DiscoveryUtil.getInstance().updateSysOIDPageSettings(community, timeout, retries, port);
                
                 // Echoing the submitted values lets the form show them again next to the result
                 // or the error.
                 request.setAttribute("HOST", hostname);
                 request.setAttribute("COMMUNITY", community);
                 request.setAttribute("TIMEOUT", timeout);
                 request.setAttribute("RETRIES", retries);
                 request.setAttribute("PORT", port);
                
                getOID(hostname,port,community,timeout,retries,request);
                // Reached only if getOID returned normally, which means OID and SysDescr were both
                // set.
                request.setAttribute("SHOW_RESULT", true);
            } 
            catch (Exception e) {
            	logger.log(Level.SEVERE, "Exception while retrieving oid and sysdescr for host : " + hostname, e);
                request.setAttribute("IS_ERROR", true);
                
            }
        }
        else {
            // Pre-fills the form with the stored discovery defaults.
            HashMap settings = DiscoveryUtil.getInstance().getDiscoverySettings();
            
            request.setAttribute("COMMUNITY", settings.get("COMMUNITY"));
            request.setAttribute("TIMEOUT",   settings.get("TIMEOUT"));
            request.setAttribute("RETRIES",   settings.get("RETRIES"));
            request.setAttribute("PORT",      settings.get("PORT"));
        }
        
        // Both branches end in the default rendering; only the request attributes differ.
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    /**
     * Performs one synchronous GET and stores sysObjectID as OID and sysDescr as SysDescr on the
     * request. Any transport, timeout, error-status or null-value problem is thrown instead.
     */
    private void getOID(String host,String port, String community,String timeout,String retries,HttpServletRequest request) throws Exception {
        // create an instance of SnmpAPI
        
        SnmpAPI api= new SnmpAPI();
        api.setDebug(debug);
        
        // VER_TYPE is read straight from the request and is not saved with the other settings.
        String snmpVersion= request.getParameter("VER_TYPE");

        // create an instance of SnmpSession
        SnmpSession session= new SnmpSession(api);
        // The finally block closes the session and the API even when the option setup throws.
        try {
        
        // create an instance of SnmpPDU
        SnmpPDU pdu=new SnmpPDU();
        
        // Create UDPProtocolOptions
        UDPProtocolOptions udpOpt=new UDPProtocolOptions();

        udpOpt.setRemoteHost(host);
        // Unlike timeout and retries, a non-numeric port has no fallback; the exception goes up to
        // processPreRendering.
        udpOpt.setRemotePort(Integer.parseInt(port));

        // set udp options
        pdu.setProtocolOptions(udpOpt);
        
        // set SNMP command for PDU (GET request)
        pdu.setCommand((byte) -96);
        
        // set SNMP version: 0 is v1, 1 is v2c
        pdu.setVersion(0);
        // Only "VERSION_TWO", in any case, selects version value 1; a missing or other value keeps
        // 0.
        if("VERSION_TWO".equalsIgnoreCase(snmpVersion)){
			pdu.setVersion(1);
        }
        
        // set community string
        pdu.setCommunity(community);
        
         try {
				// A null or non-numeric timeout, for example "abc", makes parseInt throw, and 5000
				// is used.
				pdu.setTimeout(Integer.parseInt(timeout));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while setting user given value for timeout : " + timeout + ". Hence setting to default value of 5000", e);
				pdu.setTimeout(5000);		
			}
			
			try {
				// A bad retries value falls back to 0 in the same way.
				pdu.setRetries(Integer.parseInt(retries));
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while setting user given value for retries : " + retries + ". Hence setting to default value of 0", e);
				pdu.setRetries(0);		
			}
        
        

        // Add the OIDs for getting their values..
        SnmpOID sysDescr = new SnmpOID(sysDescrOID);
        // Each OID is added with a null value, as a GET request needs.
        pdu.addNull(sysDescr);
        SnmpOID sysObjectID = new SnmpOID(sysOID);
        pdu.addNull(sysObjectID);
        
        // open the session, send the request and wait for the response.
        SnmpPDU res_pdu=null;
        try{
            session.open();
        }catch(SnmpException e){
        	logger.log(Level.SEVERE, "Exception while opening session", e);
            // Rethrowing keeps the failure visible to the caller; the finally block still cleans
            // up.
            throw e;
        }
        
        try{
            res_pdu=session.syncSend(pdu);
        }catch(SnmpException e){
        	logger.log(Level.SEVERE, "Exception during sync send", e);
            throw e;
        }
        if(res_pdu==null){
            logger.log(Level.SEVERE, "Response PDU null, Request timed out");
            throw new Exception("Response PDU null, Request timed out");
        }
        // A non-zero error status rejects the whole response before any value is read.
        if(res_pdu.getErrstat()!=0){
        	logger.log(Level.SEVERE, "Error in response PDU, Errstat : " + res_pdu.getErrstat());
            throw new Exception("Error in response PDU, Errstat : " + res_pdu.getErrstat());
        }
        
        // Values are fetched by OID, not by position. Both must be non-null before either is
        // published, so OID and SysDescr are set together or not at all.
        SnmpVar var=res_pdu.getVariable(sysObjectID);
        String oid = (String)var.getVarObject();
        logger.finest("SysObject ID is : " + oid);
        if(oid == null) {
        	logger.log(Level.SEVERE, "SysObject Id is null , Errstat : " + res_pdu.getErrstat());
        	throw new Exception("Error in response PDU, Errstat : " + res_pdu.getErrstat());
        }
        
        
        var  = res_pdu.getVariable(sysDescr);
        String descr = (String)var.getVarObject();
        
        if(descr == null) {
        	logger.log(Level.SEVERE, "DeviceDescription is null , Errstat : " + res_pdu.getErrstat());
        	throw new Exception("Error in response PDU, Errstat : " + res_pdu.getErrstat());
        }
        logger.finest("SysDescr is : " + descr);
        request.setAttribute("OID",oid);
        request.setAttribute("SysDescr",descr);
        
        } finally {
        // close the session.
        session.close();
        // close the API.
        api.close();
        }
    }
}
