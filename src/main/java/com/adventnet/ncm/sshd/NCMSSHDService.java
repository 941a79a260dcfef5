/*
 * Starts an embedded SSH/SCP server in the background when the service framework starts it, and
 * shuts that server down when the service stops. start() does nothing when TFTP/SCP access is
 * restricted; otherwise it hands a StartNCMSSHD task to the shared scheduled executor so startup
 * does not wait. That task first narrows the SSH library's global cipher, key-exchange, MAC and
 * public-key settings from system properties. It then copies pending SCP settings into
 * NCMUserInput and launches NCMSSHD only if the stored status is "startscp". The static flags
 * sshdStatus and NCMSSHD.scpServerRunningStatus are shared state, and stop() reads the latter to
 * decide whether to shut down.
 */
package com.adventnet.ncm.sshd;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.service.Service;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.SystemProperties;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.start.checks.StartupLogUtil;
import com.maverick.ssh.AdaptiveConfiguration;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentFactory;
import com.maverick.sshd.SshContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMSSHDService implements Service {

    private Logger logger = Logger.getLogger(NCMSSHDService.class.getName());
    /**
     * Set to true only after NCMSSHD.main returns without throwing in StartNCMSSHD.run; nothing in
     * this class sets it back to false.
     */
    public static boolean sshdStatus = false;

    public void create(DataObject dobj) throws Exception {
    }

    public void onMessage() throws Exception {
    }

    public void start() throws Exception {
        // Returning here skips both the cipher configuration and the server launch, because the
        // task is never scheduled.
        if (RESTApiQueryUtil.getInstance().isTFTPSCPAccessRestricted()) {
            StartupLogUtil.getInstance().logMessage("NCMSSHDService", "[Skipped]");
            return;
        }
        long startTime = System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("NCMSSHDService", "[Start Method Called]");

        // On a fresh start outside NCM/FWA, mark the SCP server as stopped
        if (NmsUtil.isFreshStart()) {
            // Clears the SCP status only on a fresh start and only when neither isNCM nor isFWA is
            // set; every other start keeps the persisted status.
            if (!NmsUtil.isNCM && !NmsUtil.isFWA) {
                RESTApiQueryUtil.getInstance().setScpServerStatus(false);
            }
        }
        logger.log(Level.INFO, "Starting SSHD Server");
        StartNCMSSHD executor = new StartNCMSSHD();
        /* Execute the task to start SSHD server */
        ScheduledThreadPoolExecutor scheduledExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
        // execute() runs the task asynchronously, so "[Started]" and its duration are logged
        // before the server is actually up, and launch failures show only in the task's own log.
        scheduledExecutor.execute(executor);
        logger.log(Level.INFO, "SSHD Service initiated successfully");
        StartupLogUtil.getInstance().logMessage("NCMSSHDService", "[Started]", System.currentTimeMillis() - startTime);
    }

    public void stop() throws Exception {
        long stopTime = System.currentTimeMillis();
        StartupLogUtil.getInstance().logMessage("NCMSSHDService", "[Stop Method Called]");
        logger.log(Level.FINER, "Stop Service called in SSD Service ");
        // Shutdown is attempted only while the static flag reports a running server; run() clears
        // that flag when the status check does not allow a start.
        if (NCMSSHD.scpServerRunningStatus) {
            NCMSSHD.getInstance().shutdownNow(Boolean.FALSE, 0);
        }
        StartupLogUtil.getInstance().logMessage("NCMSSHDService", "[Stopped]", System.currentTimeMillis() - stopTime);
    }

    public void destroy() throws Exception {
    }

    /**
     * Fetches the three SCP property rows from NCMUserInput in one query, takes the pending
     * address from getTempSCPServerAdd and the pending detail value from the temporary user-input
     * data, and reads the current status from a separate getNCMUserInput() fetch. It writes the
     * pending values and returns true only when that status is "startscp". Any other status
     * returns false, and so does any exception thrown along the way, which the caller treats as
     * "do not start".
     */
    public boolean updateNcmUserInputTable() throws Exception {
        try {
            Persistence persistenceNew = NCMLookupUtil.getInstance().getPersistence();
            SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMUserInput"));
            queryImpl.addSelectColumn(new Column("NCMUserInput", "*"));
            Criteria scpAddrCri    = new Criteria(new Column("NCMUserInput","PROPERTYNAME"), "scp_server_address", QueryConstants.EQUAL);
            Criteria scpServerDetailOneOrAllIp    = new Criteria(new Column("NCMUserInput","PROPERTYNAME"), "scp_server_detail", QueryConstants.EQUAL);
            Criteria scpServerStartStopCri    = new Criteria(new Column("NCMUserInput","PROPERTYNAME"), "scp_server_status", QueryConstants.EQUAL);
            // The three name criteria are ORed so one query returns all three rows; the status row
            // fetched here is not used, because the status is read from getNCMUserInput() below.
            Criteria all_Cri = scpAddrCri.or(scpServerDetailOneOrAllIp).or(scpServerStartStopCri);
            queryImpl.setCriteria(all_Cri);
            DataObject dataObj = persistenceNew.get(queryImpl);

            String tempSCPAddress = NCMServerUtil.getTempSCPServerAdd();

            DataObject ncmUserInputDobj = NCMServerUtil.getTempNCMUserInput();
            // The column is qualified with NCMTftpScpSyslogIpAddress so it matches rows of that
            // table inside the temporary data object.
            Criteria scpOneIpOrAllIPCri    = new Criteria(new Column("NCMTftpScpSyslogIpAddress","PROPERTYNAME"), "scp_server_detail", QueryConstants.EQUAL);
            Row scpRow = ncmUserInputDobj.getRow("NCMTftpScpSyslogIpAddress", scpOneIpOrAllIPCri);
            String tempScpServerDetailOneOrAllIp = (String)scpRow.get("PROPERTYVALUE");

            Row scpAddrRow = dataObj.getRow("NCMUserInput", scpAddrCri);

            Row scpOneOrAllIpRow = dataObj.getRow("NCMUserInput", scpServerDetailOneOrAllIp);
            String scpDetailOneOrAllIp = (String)scpOneOrAllIpRow.get("PROPERTYVALUE");

            DataObject ncmUserInputDobj11 = NCMServerUtil.getNCMUserInput();
            Criteria scpStatusCri    = new Criteria(new Column("NCMUserInput","PROPERTYNAME"), "scp_server_status", QueryConstants.EQUAL);
            Row scpRow11 = ncmUserInputDobj11.getRow("NCMUserInput", scpStatusCri);
            String scpStartOrStop = (String)scpRow11.get("PROPERTYVALUE");
            // The literal is the receiver, so a null status gives false without an exception, and
            // a value such as "StartSCP" matches because case is ignored.
            if("startscp".equalsIgnoreCase(scpStartOrStop)){
                // Copy the temporary SCP server settings into NCMUserInput
                scpOneOrAllIpRow.set("PROPERTYVALUE", tempScpServerDetailOneOrAllIp);
                scpAddrRow.set("PROPERTYVALUE", tempSCPAddress);

                // Both edited rows are marked as updated in the DataObject before
                // persistence.update writes it back, so only the address and detail values change.
                dataObj.updateRow(scpOneOrAllIpRow);
                dataObj.updateRow(scpAddrRow);
                persistenceNew.update(dataObj);
            }
            else{
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    class StartNCMSSHD
        implements Runnable {

        /**
         * ciphersConfig runs first so the global algorithm settings are in place before
         * NCMSSHD.main starts the server. If the table update refuses or fails, the running flag
         * is cleared so stop() skips shutdown. An exception from the launch is only logged, and
         * sshdStatus stays false.
         */
        public void run() {
            try {
                ciphersConfig();
                if(updateNcmUserInputTable()) {
                    long start = System.currentTimeMillis();
                    logger.log(Level.ALL, "INSIDE StartNCMSSHD");
                    NCMSSHD.main(new String[]{});
                    sshdStatus = true;
                    long end = System.currentTimeMillis();
                    logger.log(Level.ALL, "INSIDE StartNCMSSHD END--" + end + "Duraation-->" + (end - start) + "\n");
                }
                else {
                    NCMSSHD.scpServerRunningStatus = false;
                }
            }
            catch (Exception internetExp) {
                logger.warning("No internet connection availabe at server startup" + internetExp);
            }
        }

        /**
         * Creates an SshContext only to read the algorithm lists the library supports, restricted
         * to FIPS mode when the property org.bouncycastle.fips.approved_only parses as true.
         * Ciphers and MACs are filtered by block lists, key exchanges by an allow list, and public
         * keys are passed through unfiltered.
         */
        public void ciphersConfig() {
            try {
                SshContext sshContext = new SshContext();
                String enableFIPSStr = System.getProperty("org.bouncycastle.fips.approved_only");
                // Boolean.valueOf is true only for "true" in any case; an absent or other value
                // keeps FIPS mode off.
                boolean isFIPSModeEnabled = enableFIPSStr != null ? Boolean.valueOf(enableFIPSStr):Boolean.FALSE;
                if(isFIPSModeEnabled) {
                    sshContext.enableFIPSMode();
                }
                ComponentFactory compFactoryCiphers = sshContext.supportedCiphersSC();
                ComponentFactory compFactoryKEX = sshContext.supportedKeyExchanges();
                ComponentFactory compFactoryHmac = sshContext.supportedMacsSC();
                ComponentFactory compFactoryPubKey = sshContext.supportedPublicKeys();

                String[] cipherArr = compFactoryCiphers.list().split(",");
                String[] kexArr = compFactoryKEX.list().split(",");
                String[] hmacArr = compFactoryHmac.list().split(",");
                String[] pubKeyArr = compFactoryPubKey.list().split(",");

                // These are the full supported lists before any filtering; the public-key list is
                // not published here.
                SystemProperties.getInstance().setSupportedCipherSuits(cipherArr);
                SystemProperties.getInstance().setSupportedKeyExchanges(kexArr);
                SystemProperties.getInstance().setSupportedHMacs(hmacArr);

                List allowedCiphersList = new ArrayList();
                allowedCiphersList.addAll(Arrays.asList(cipherArr));

                List blockedCiphersList = null;

                List kexDefaultList = new ArrayList();
                kexDefaultList.addAll(Arrays.asList(kexArr));

                List kexAllowedList = null;

                List allowedHmacsList = new ArrayList();
                allowedHmacsList.addAll(Arrays.asList(hmacArr));

                List pubKeyList = new ArrayList();
                pubKeyList.addAll(Arrays.asList(pubKeyArr));

                List blockedHmacsList = null;

                String blockedCiperSuite = SystemProperties.getInstance().get("ncm.ssh.blockCipherSuites");
                blockedCiphersList = getListfromString(blockedCiperSuite);

                String allowedKex = SystemProperties.getInstance().get("ncm.ssh.allowKeyExchanges");
                kexAllowedList = getListfromString(allowedKex);

                String blockedHmacs = SystemProperties.getInstance().get("ncm.ssh.blockHmacs");
                blockedHmacsList = getListfromString(blockedHmacs);

                logger.log(Level.FINER,"#################################### Ciphers : " + compFactoryCiphers.list());
                logger.log(Level.FINER,"#################################### Kex : " + compFactoryKEX.list());
                logger.log(Level.FINER,"#################################### HMAC : " + compFactoryHmac.list());

                // Each remove(Object) drops one exact match; unknown names are ignored and entries
                // are not trimmed. For example, supported "aes128-ctr,aes256-ctr,3des-cbc" with
                // block list "3des-cbc" leaves "aes128-ctr,aes256-ctr".
                if (blockedCiphersList != null) {
                    for (int i = 0; i < blockedCiphersList.size(); i++) {
                        allowedCiphersList.remove(blockedCiphersList.get(i));
                    }
                }

                // Key exchanges use an allow list instead: supported "a,b,c" with allowed "b,d"
                // keeps only "b", and a list with no overlap leaves it empty.
                if (kexAllowedList != null) {
                    kexDefaultList.retainAll(kexAllowedList);
                }

                if (blockedHmacsList != null) {
                    for (int i = 0; i < blockedHmacsList.size(); i++) {
                        allowedHmacsList.remove(blockedHmacsList.get(i));
                    }
                }

                // An empty list becomes null rather than an empty string, for example when every
                // supported cipher has been blocked.
                String allowCipher = allowedCiphersList.size() > 0 ? String.join(",", allowedCiphersList) : null;
                String kexCipher = kexDefaultList.size() > 0 ? String.join(",", kexDefaultList) : null;
                String hmacCipher = allowedHmacsList.size() > 0 ? String.join(",", allowedHmacsList) : null;
                String pubKeyCipher = pubKeyList.size() > 0 ? String.join(",",pubKeyList) : null;

                AdaptiveConfiguration.setGlobalConfig("Ciphers",allowCipher);
                AdaptiveConfiguration.setGlobalConfig("Kex",kexCipher);
                AdaptiveConfiguration.setGlobalConfig("Macs",hmacCipher);
                AdaptiveConfiguration.setGlobalConfig("Publickeys",pubKeyCipher);


                logger.log(Level.FINER,"#################################### Final Ciphers : "+allowCipher);
                logger.log(Level.FINER,"#################################### Final Kex : "+kexCipher);
                logger.log(Level.FINER,"#################################### Final HMAC : "+hmacCipher);

                logger.log(Level.FINER,"#################################### Global Config Ciphers : "+AdaptiveConfiguration.getGlobalConfig("Ciphers"));
                logger.log(Level.FINER,"#################################### Global Config Kex : "+AdaptiveConfiguration.getGlobalConfig("Kex"));
                logger.log(Level.FINER,"#################################### Global Config HMAC : "+AdaptiveConfiguration.getGlobalConfig("Macs"));
                logger.log(Level.FINER,"#################################### Global Config Public Keys : "+AdaptiveConfiguration.getGlobalConfig("Publickeys"));

            } catch (IOException | SshException e) {
              // Only IOException and SshException are caught here; after printing, run() still
              // goes on to update the table and may launch the server with whatever global
              // settings were already applied.
              e.printStackTrace();
            }
        }

        /**
         * Returns null, not an empty list, for a null or empty property, which the callers read as
         * "no filter". split does not trim, so "a, b" yields "a" and " b", and "a," yields just
         * "a" because trailing empty strings are dropped.
         */
        public List getListfromString(String string) {
            List list = null;
            String[] stringArr = string != null && !"".equalsIgnoreCase(string) ? string.split(",") : null;
            if (stringArr != null) {
                list = getListfromStringArray(stringArr);
            }

            return list;
        }

        /**
         * Copies the array into a new mutable ArrayList in order; a null array gives null.
         */
        public List getListfromStringArray(String[] stringArr) {
            List list = null;
            if (stringArr != null) {
                list = new ArrayList();
                for (int i = 0; i < stringArr.length; i++) {
                    list.add(stringArr[i]);
                }
            }

            return list;
        }
    }
}
