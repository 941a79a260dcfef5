/*
 * Decides whether a device's running configuration sends syslog to this server, and stores the
 * verdict as Enabled or Disabled for each resource. checkSyslogState loads the regex rules linked
 * to the device's personality through its device template. It then reads the stored running
 * configuration and hands both to checkRegexMatch, which tries each candidate syslog address
 * against every rule. The verdict is inserted into or updated in NCMSyslogTrackingState. One
 * shared instance is handed out by getInstance.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyslogChangeTrackingStateChecker {
    
    private Logger logger;
    
    private static SyslogChangeTrackingStateChecker syslogStateChecker = null;

    private SyslogChangeTrackingStateChecker() throws Exception{
        logger=Logger.getLogger(SyslogChangeTrackingStateChecker.class.getName());
    }

    public static SyslogChangeTrackingStateChecker getInstance() throws Exception {
        // The instance is created on the first call and the same object is returned afterwards.
        if(syslogStateChecker == null){
            syslogStateChecker = new SyslogChangeTrackingStateChecker();
        }
        return syslogStateChecker;
    }
    
    /**
     * Rule rows are reached through the join chain NCMSyslogStateCheckerRegEx, NCMPersonality,
     * NCMDevicePersonality, NCMResourcesInfo, filtered to resourceId. Exceptions from the query,
     * the configuration read or the write propagate to the caller.
     */
    public void checkSyslogState(Long resourceId) throws Exception {
        logger.finest("checkSyslogState called in SyslogChangeTrackingStateChecker with : " + resourceId);
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMSyslogStateCheckerRegEx"));
        queryImpl.addSelectColumn(new Column("NCMSyslogStateCheckerRegEx", "*"));
        queryImpl.addJoin(new Join("NCMSyslogStateCheckerRegEx", "NCMPersonality",  new String[] {"PERSONALITYID"},  new String[] {"PERSONALITYID"}, Join.INNER_JOIN));
        queryImpl.addJoin(new Join("NCMPersonality", "NCMDevicePersonality",  new String[] {"PERSONALITYID"},  new String[] {"PERSONALITYID"}, Join.INNER_JOIN));
        queryImpl.addJoin(new Join("NCMDevicePersonality", "NCMResourcesInfo",  new String[] {"DEVICETEMPLATEID"},  new String[] {"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
        queryImpl.setCriteria(cri);
        boolean syslogTrackingState = true;
        DataObject dObj = persistence.get(queryImpl);
        
        // A device with no rules for its personality is recorded as Disabled without its
        // configuration being read.
        if (!(dObj.isEmpty())) {
            // The stored Running configuration bytes are decoded with the platform default charset
            // before matching.
            String fileContents = new String(VersionUtils.getInstance().getFileContents(resourceId,"Running"));
            syslogTrackingState = checkRegexMatch(dObj,fileContents,resourceId);
        } else {
            syslogTrackingState = false;
        }
        String stateToUpdate = syslogTrackingState?"Enabled":"Disabled";
        Row row = new Row("NCMSyslogTrackingState");
        row.set("RESOURCEID",resourceId);
        // The existing state row is looked up by RESOURCEID, so the first check inserts a row and
        // later checks update it, keeping one row per resource.
        dObj = persistence.get("NCMSyslogTrackingState", row);
        logger.finest("NCMSyslogTracking state for Resource ID " + resourceId + " is " + stateToUpdate);
        if(dObj.isEmpty()) {
            row.set("STATE",stateToUpdate);
            dObj.addRow(row);
            persistence.add(dObj);
        } else {
            row = dObj.findRow(row);
            row.set("STATE",stateToUpdate);
            dObj.updateRow(row);
            persistence.update(dObj);
        }
    }
    
    /**
     * Returns true as soon as one candidate address satisfies every rule: a TYPE 0 rule must find
     * a match and a TYPE 1 rule must not. For example, with addresses [A, B], a TYPE 0 rule that
     * finds nothing for A rejects A. If that rule matches for B while the TYPE 1 rule finds
     * nothing, B is accepted and the search stops. With no candidate addresses the loop never
     * runs, and the initial true is returned.
     */
    private boolean checkRegexMatch(DataObject dObj, String fileContents, Long resourceId){
        ArrayList listOfSyslogIps = new ArrayList();
        Row stateCheckerRow = null;
        String regEx = null;
        int type = 0;
        boolean syslogTrackingState = true;
        try {
            Row resRow = null;        
            String ipAddress = null;
            String syslogServerIp = NCMServerUtil.getServerNATIP(resourceId);
            // Server addresses are added only when no NAT IP is returned, otherwise the NAT IP is
            // added. The forwarder IPs are appended in either case.
            if(syslogServerIp==null){
                listOfSyslogIps = NCMServerUtil.getAllServerIPAddress();
            } else {
                listOfSyslogIps.add(syslogServerIp);
            }
            ArrayList syslogForwarderIPListFromCache = NCMTopoUtil.getInstance().getDataFromSyslogForwarderIps();
            Iterator it = syslogForwarderIPListFromCache.iterator();
            while(it.hasNext()){
                listOfSyslogIps.add(it.next());
            }
            for(int i=0; i<listOfSyslogIps.size(); i++){
                // The state is reset for each address, so a rule broken for one address does not
                // count against the next.
                syslogTrackingState = true;
                // A fresh row iterator is fetched for each address because the inner loop uses up
                // the previous one.
                Iterator itrRegex = dObj.getRows("NCMSyslogStateCheckerRegEx");
                ipAddress = (String) listOfSyslogIps.get(i);
                while(itrRegex.hasNext()){
                    stateCheckerRow = (Row) itrRegex.next();
                    regEx = (String)stateCheckerRow.get("REGEX");
                    type = (Integer)stateCheckerRow.get("TYPE");
                    regEx = regEx.replace("$SYSLOG_SERVER_IP", ipAddress);
                    // MULTILINE lets ^ and $ anchor at each configuration line, and DOTALL lets .
                    // match across line breaks.
                    Pattern p = Pattern.compile(regEx, Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher m = p.matcher(fileContents);
                    boolean match = m.find();
                    logger.finest("Regex " + regEx + " Match Result " + match + " type " + type);
                    // The first broken rule ends the check for this address.
                    if((match && type == 1) || (!match && type == 0)){
                        syslogTrackingState = false;
                        break;
                    }
                }
                if(syslogTrackingState){
                    break;
                }
            }
        } catch(Exception exe){
            logger.log(Level.SEVERE, "Issue while checking forwarder ip for syslog ",exe);
            syslogTrackingState = false;
        }
        listOfSyslogIps.clear();
        return syslogTrackingState;
    }        
}
