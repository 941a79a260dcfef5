/*
 * main runs start and then registers a shutdown hook that calls stop. start also hands stop to
 * Shutdown, so either path ends the server, and the running flag lets stop do its work only once.
 * start keeps a fixed order: settings first, because later steps read the system properties
 * readSettings sets, then persistence, the syslog collector port, the scheduler, four services,
 * the startup message and finally the web application.
 */
package com.adventnet.ncm.start;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.Shutdown;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.ncm.devicemgmt.ServerStartupNotify;
import com.adventnet.ncm.devicemgmt.syslog.service.SysLogMonitoringService;
import com.adventnet.ncm.sshd.NCMSSHDService;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.protocol.tftp.service.TftpService;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the server as one whole: reads the settings (conf/server.properties, system properties
 * override), opens persistence, creates and starts the services and sends them the startup
 * message, starts the scheduler with the stored schedules, and starts the web application.
 */
public class NCMServer {

    private static final Logger LOGGER = Logger.getLogger(NCMServer.class.getName());
    private static boolean running = false;

    public static void main(String[] args) throws Exception {
        start();
        // The hook is added only after start returns, so a failed start registers none.
        Runtime.getRuntime().addShutdownHook(new Thread(NCMServer::stop));
    }

    public static synchronized void start() throws Exception {
        String home = readSettings();
        // the loggers' levels (the log-level page sets them) decide what is written, not the handlers
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setLevel(Level.ALL);
        }
        LOGGER.log(Level.INFO, "Starting the server in {0}", home);
        PersistenceInitializer.initialize(home + File.separator + "conf");
        // ncm.syslog.port must be set, in server.properties or on the command line; a missing or
        // non-numeric value makes Long.valueOf throw and start fail.
        setSyslogPort(Long.valueOf(System.getProperty("ncm.syslog.port")));
        Shutdown.setServerStop(NCMServer::stop);
        // Set before the services start, so if a later step throws, a stop through Shutdown still
        // tears down what is running.
        running = true;

        Scheduler.getInstance().start();
        ServiceUtil.start("TftpService", new TftpService(), null);
        ServiceUtil.start("ServerStartupNotify", new ServerStartupNotify(), null);
        ServiceUtil.start("SysLogMonitoringService", new SysLogMonitoringService(), null);
        ServiceUtil.start("NCMSSHDService", new NCMSSHDService(), null);
        Messenger.publish("startupNotification", "startupNotification");

        // ncm.webapp must name the web application folder.
        NCMWebHost.start(home, System.getProperty("ncm.webapp"));
        NmsUtil.webNMSModulesStarted = true;
        LOGGER.log(Level.INFO, "Server started: web ports {0} (http) and {1} (https)",
            new Object[] {System.getProperty("webserver.port"), System.getProperty("webserver.https.port")});
    }

    public static synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            // A failed web stop is logged and the rest still runs; the later steps are not
            // wrapped, so an exception there skips the steps after it, and the database is stopped
            // last.
            NCMWebHost.stop();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Stopping the web application", e);
        }
        Scheduler.getInstance().stop();
        ServiceUtil.stopAll();
        Messenger.unsubscribeAll();
        PersistenceInitializer.stopDB();
        LOGGER.info("Server stopped");
    }

    /**
     * Sets each setting of conf/server.properties and the web ports of conf/server.xml that are not
     * already system properties, and returns the home folder (by default the folder holding that conf folder).
     */
    public static String readSettings() throws Exception {
        // conf/server.properties must be on the class path.
        URL url = NCMServer.class.getClassLoader().getResource("conf/server.properties");
        Properties settings = new Properties();
        try (InputStream in = url.openStream()) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            // Properties already set, such as -D options, win over the file.
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
        String home = System.getProperty("server.home");
        // server.home must be defined, at least as an empty value; empty means the home comes from
        // where the file was found: file:/opt/ncm/conf/server.properties gives /opt/ncm, which
        // needs a plain file, not one inside a jar.
        if (home.isEmpty()) {
            home = new File(url.toURI()).getParentFile().getParent();
        }
        // The canonical form resolves relative and .. segments, and both home properties get the
        // same path.
        home = new File(home).getCanonicalPath();
        System.setProperty("server.home", home);
        System.setProperty("server.dir", home);
        // Each connector fills webserver.port or webserver.https.port unless already set, so with
        // two https connectors the first one's port is kept.
        for (Map connector : NCMWebHost.connectors(home)) {
            if (System.getProperty(NCMWebHost.portProperty(connector)) == null) {
                System.setProperty(NCMWebHost.portProperty(connector), (String) connector.get("port"));
            }
        }
        return home;
    }

    /** Points the syslog collectors at the configured port. */
    private static void setSyslogPort(Long port) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SyslogCollectors");
        // Only collectors not already on the port are updated: with port 514, a collector on 1514
        // moves to 514 and one on 514 is left as it is.
        query.setCriteria(new Criteria(new Column("SyslogCollectors", "PORT"), port, QueryConstants.NOT_EQUAL));
        query.setUpdateColumn("PORT", port);
        DataAccess.update(query);
    }
}
