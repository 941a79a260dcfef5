// Stand-in for the host product's mail server settings: the one mail server this server keeps in
// its Mail_Server table (with the sender address of ACMailConfig), and a connection check over
// JavaMail.
package com.adventnet.me.opmanager.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;
import javax.mail.Transport;

public class MailServerHandler {

    private static final Logger LOGGER = Logger.getLogger(MailServerHandler.class.getName());
    private static final MailServerHandler INSTANCE = new MailServerHandler();

    public static MailServerHandler getInstance() {
        return INSTANCE;
    }

    /** The configured mail server, or null when none is configured. */
    public static Properties getPrimaryMailServer() {
        try {
            DataObject dobj = DataAccess.get("Mail_Server", new Criteria(new Column("Mail_Server", "NAME"), "NCM_MailServer", QueryConstants.EQUAL));
            Row row = dobj.isEmpty() ? null : dobj.getFirstRow("Mail_Server");
            String server = row == null ? null : (String) row.get("SERVER_NAME");
            if (server == null || server.trim().isEmpty()) {
                return null;
            }
            Properties props = new Properties();
            props.setProperty("mailservername", server);
            props.setProperty("mailserverport", String.valueOf(row.get("PORT")));
            if (row.get("USER_NAME") != null) {
                props.setProperty("mailusername", (String) row.get("USER_NAME"));
                props.setProperty("mailpassword", String.valueOf(row.get("PASSWORD")));
            }
            DataObject config = DataAccess.get("ACMailConfig", (Criteria) null);
            Object from = config.isEmpty() ? null : config.getFirstValue("ACMailConfig", "FROMADDRESS");
            if (from != null && !from.toString().isEmpty()) {
                props.setProperty("fromemailid", from.toString());
            }
            return props;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the mail server settings", e);
            return null;
        }
    }

    /** This server keeps one mail server only. */
    public static Properties getSecondaryMailServer() {
        return null;
    }

    /** Whether the mail server accepts a connection with these details. */
    public static boolean checkMailServer(String server, String port, String userName, String password, boolean isSecure, String timeout, boolean isTls) {
        Properties props = new Properties();
        String protocol = isSecure ? "smtps" : "smtp";
        if (timeout != null) {
            props.setProperty("mail." + protocol + ".connectiontimeout", timeout);
            props.setProperty("mail." + protocol + ".timeout", timeout);
        }
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(isTls));
        try {
            Transport transport = Session.getInstance(props).getTransport(protocol);
            transport.connect(server, Integer.parseInt(port), userName, password);
            transport.close();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Mail server " + server + ":" + port + " not reachable", e);
            return false;
        }
    }
}
