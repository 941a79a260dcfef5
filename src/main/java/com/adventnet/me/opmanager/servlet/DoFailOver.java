/*
 * Performs a standby server's takeover using the BEServerData and Properties that setBEServerData
 * must load first. run marks both process configuration files for failover and calls
 * BEFailOverManager.doFailOver. Only when that returns true does it continue: it waits for the
 * local web server port to close and removes the standby shutdown hook. It then restores the saved
 * connection values and makes this server primary. Finally it starts the back-end modules,
 * processes and schedulers, then records the failover status and an audit entry.
 */
package com.adventnet.me.opmanager.servlet;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.BEServerData;
import com.adventnet.nms.admin.StandbyShutDownHook;
import com.adventnet.nms.commonbe.NotificationBEServer;
import com.adventnet.nms.startnms.BeginSmallProcess;
import com.adventnet.nms.startnms.GenericServerBE;
import com.adventnet.nms.startnms.PrintMessage;
import com.adventnet.nms.util.FailOverUtil;
import com.adventnet.nms.util.LogSessionBE;
import com.calvodex.opmanager.server.util.OpManagerFailoverUtil;
import com.calvodex.opmanager.vservers.poll.vmware.VIMonitorURLStreamHandler;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareRequestServer;
import com.calvodex.opmanager.vservers.poll.vmware.VMWareSessionHandler;
import com.me.opmanager.extranet.remote.communication.fw.probe.SPPRegionalSession;

import java.net.Socket;
import java.util.Properties;

class DoFailOver implements Runnable {
    public void run() {
        new BEServerData();
        // These values are saved before doFailOver and written back into data before makePrimary,
        // so any change doFailOver makes to them is undone.
        int webserverPort = data.getWebServerPort();
        int bePort = data.getBePort();
        int rmiRegPort = data.getRmiRegPort();
        String address = data.getHostAddress();
        String protocol = data.getWebProtocol();
		BeginSmallProcess.failoverProcessSet.add("NmsProcessesBE.conf");
	    BeginSmallProcess.failoverProcessSet.add("NmsProcessesFE.conf");
        if (BEFailOverManager.getInstance().doFailOver(data)) {
            try {
                // After a 7 second pause the port is probed up to 10 times, one second apart. The
                // first refused connection ends the wait, so the longest wait is about 17 seconds.
                Thread.sleep(7000);
                // BEServerProps is set only by setBEServerData; if it is null this line throws,
                // and the catch below skips removing the shutdown hook.
                int webServerPort = Integer.parseInt(BEServerProps.getProperty("WEBSERVER_PORT"));
                for (int i = 0; i < 10; i++) {
                    try {
                        new Socket("localhost", webServerPort).close();
                        System.out.println("waiting to kill Apcahe..");
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        System.out
                                .println(" ************  Apache killed ..... Exception exx ************ "
                                        + ex);
                        break;
                    }
                }
                Runtime rt = Runtime.getRuntime();
                rt.removeShutdownHook(StandbyShutDownHook.getInstance());
            } catch (Exception sht) {
                System.err
                        .println("Exception while removing standby shutdown hook."
                                + sht.getMessage());
            }
            data.setWebServerPort(webserverPort);
            data.setBePort(bePort);
            data.setRmiRegPort(rmiRegPort);
            data.setHostAddress(address);
            data.setWebProtocol(protocol);
            BEFailOverManager.getInstance().makePrimary(data);
            new GenericServerBE();
            new LogSessionBE();
            new NotificationBEServer();
            // Shared state from the standby phase is reset here and below: the started-modules
            // list, the regional session shutdown flag, and the session and URL stream handler
            // shutdown flags.
            PrintMessage.startedModulesList.clear();
            
            SPPRegionalSession.setShutdownFlag(false);
            OpManagerFailoverUtil.initializeServerRoleClasses();
            try {
                	// A failure to start the back-end processes is only printed, and the rest of
                	// the takeover still runs.
                	new BeginSmallProcess("NmsProcessesBE.conf");
            } catch (Exception ex) {
                System.out.println(" Exception while starting NmsProcess in FailOverHelper   " + ex);
                ex.printStackTrace();
            }
            VMWareRequestServer.initialize();
            VMWareSessionHandler.shutdown = false;
            VIMonitorURLStreamHandler.shutdown = false;
            new PrintMessage();
            OpManagerServerUtil.setAPIvalues();
            Scheduler.getSchedulerList();
            Scheduler.getAllSchedulerNames();
            FailOverUtil.updateFailoverStatus(2,1);
            FailOverHelperServlet.addAuditEntry("webclient.audit.failover.standbyTakeover",true);
        }

    }

    Properties BEServerProps = null;

    BEServerData data = new BEServerData();

    /**
     * The host is set before the try. If NMSBEPORT does not parse, the web server port and
     * protocol stay unset because they come later in the same block.
     */
    public void setBEServerData(Properties props) {
        BEServerProps = props;
        data.setHostAddress(props.getProperty("HOST"));
        try {
            int bePort = Integer.parseInt(props.getProperty("NMSBEPORT"));
            data.setBePort(bePort);
            int webServerPort = Integer.parseInt(props
                    .getProperty("WEBSERVER_PORT"));
            data.setWebServerPort(webServerPort);
            data.setWebProtocol(props.getProperty("WEBPROTOCOL"));

        } catch (Exception ex) {
            System.out.println(" Exception when port conversion " + ex);

        }
    }

    public BEServerData getBEServerData() {
        return data;
    }
}
