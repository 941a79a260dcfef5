// Stand-in for the host product's rebranding: the product name and notification address from the
// brand properties file. Without them, the product's own name and the sender address of the
// configured mail server (or none) are used.
package com.adventnet.me.opmanager.rebrand;

import com.adventnet.me.opmanager.server.util.MailServerHandler;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.util.Properties;

public class RebrandingUtil {

    private static final RebrandingUtil INSTANCE = new RebrandingUtil();

    public static RebrandingUtil getInstance() {
        return INSTANCE;
    }

    public Properties getRebrandProps() {
        Properties props = StartupHandlerUtil.loadProperties(FileConstants.DEFAULTBRANDPROP_PROPERTIES);
        if (props.getProperty("productName") == null) {
            props.setProperty("productName", props.getProperty("trayDisplayName", "Network Configuration Manager"));
        }
        if (props.getProperty("notificationMailId") == null) {
            Properties mailServer = MailServerHandler.getPrimaryMailServer();
            props.setProperty("notificationMailId", mailServer == null ? "" : mailServer.getProperty("fromemailid", ""));
        }
        return props;
    }
}
