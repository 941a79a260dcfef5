package com.adventnet.ncm.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Static helpers that send a test mail to check the mail server settings, and keep the last result
 * in static flags shared by all callers.
 */
public class MailServerUtil {
    
    private static Logger logger = java.util.logging.Logger.getLogger(MailServerUtil.class.getName());
    
    /**
     * Result of the most recent testMailServer call. It stays false until a test succeeds, and any
     * failed test resets it.
     */
    private static boolean MAIL_SERVER_CONNECTIVITY_ESTABLISHED = false;
    /**
     * While true, getMailServerStatus reports false whatever the last test gave.
     */
    private static boolean MAIL_SERVER_TESTING_INPROGRESS = false;
    
    
    /**
     * Tests the mail server with the details stored in the Mail_Server table
     * 
     * @param fromAddress - From address to send the test mail message
     * @param toAddress   - To address to send the test mail message. If null, support mail ID is taken
     * @return true       - if successfully connected to server, else false
     */
    public static boolean testMailServer(String fromAddress, String toAddress) {
        try {
            String _name = "NCM_MailServer";

            Criteria cri = new Criteria(new Column("Mail_Server", "NAME"), _name, QueryConstants.EQUAL);
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject dobj = persistence.get("Mail_Server", cri);
            // A missing row or a null PORT makes the code below throw. The catch turns that into
            // false and clears the shared status flag.
            Row row = dobj.getFirstRow("Mail_Server");

            String mailServerName = (String) row.get("SERVER_NAME");
            Integer mailServerPort = (Integer) row.get("PORT");
            String mailAccountName = (String) row.get("USER_NAME");
            String mailAccountPassword = (String) row.get("PASSWORD");
            
            return testMailServer(mailServerName, mailServerPort.intValue(), mailAccountName,
                                   mailAccountPassword, fromAddress, toAddress);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Mail Server Testing", ex);
            MAIL_SERVER_CONNECTIVITY_ESTABLISHED = false;
            return false;
        }
    }
    
    /**
     * Tests the mail server with the given mail server details
     * 
     * @param mailServerName     - Mail server name
     * @param mailServerPort     - Mail Server port
     * @param mailAccountName    - Username to connect mail server
     * @param mailAccountPassword - Password to connect mail server
     * @param fromAddress        - From address to send the test mail message
     * @param toAddress          - To address to send the test mail message. If null, support mail ID is taken 
     * 
     * @return true              - if successfully connected to server, else false
     */
    public static boolean testMailServer(String mailServerName, int mailServerPort,
                                String mailAccountName, String mailAccountPassword,
                                String fromAddress, String toAddress) {
        try {
            Properties mailProps = new Properties();
            mailProps.put("mail.smtp.host", mailServerName);
            // The default session is shared JVM-wide: once it exists, later calls get it back and
            // these properties are not applied again. The host and port given to connect() below
            // are passed explicitly, so they always apply.
            javax.mail.Session session = javax.mail.Session.getDefaultInstance(mailProps, null);
            Transport transport = session.getTransport("smtp");
            Message msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(fromAddress));
            // With no recipient, the mail goes to a fixed support address.
            if (toAddress != null) {
                InternetAddress[] address = { new InternetAddress(toAddress) };
                msg.setRecipients(Message.RecipientType.TO, address);
            } else {
                InternetAddress[] defaulttoAddress = {new InternetAddress("product-support@vendor.example")};
                msg.setRecipients(Message.RecipientType.TO, defaulttoAddress);
            }
            msg.setSubject(I18N.getMsg("de.testmail.subject", new Object[0]));
            msg.setSentDate(new Date());
            Multipart multipart = new MimeMultipart("alternative");
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(I18N.getMsg("de.testmail.content", new Object[0]), "UTF-8");
            multipart.addBodyPart(messageBodyPart);
            msg.setContent(multipart);
            // The port and credentials are used only here; the session properties carry just the
            // host.
            transport.connect(mailServerName, mailServerPort, mailAccountName, mailAccountPassword);
            try {
                // Sends to the TO recipients set above, which are the message's only recipients.
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                try {
                    transport.close();
                } catch (Exception closeEx) {
                    logger.log(Level.FINE, "Exception while closing mail transport", closeEx);
                }
            }
            logger.log(Level.INFO, "Mail Server Tested Successfully");
            // Set only after sendMessage returns. Any exception on the way clears it instead.
            MAIL_SERVER_CONNECTIVITY_ESTABLISHED = true;
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in Mail Server Testing", ex);
            MAIL_SERVER_CONNECTIVITY_ESTABLISHED = false;
            return false;
        }
    }
    
    /**
     * Returns the latest status of MAIL_SERVER_CONNECTIVITY_ESTABLISHED variable
     * 
     * @return true              - if successfully connected to server, else false
     */
    public static boolean getMailServerStatus() throws Exception {
        if (MAIL_SERVER_TESTING_INPROGRESS) {
            return false;
        }
        return MAIL_SERVER_CONNECTIVITY_ESTABLISHED;
    }
    
    /**
     * Reads the mail server status while marking the testing as in progress
     */
    public static void storeMailServerStatus() throws Exception {
        if (!MAIL_SERVER_TESTING_INPROGRESS) {
            // Raised around the call so that getMailServerStatus returns false during this window.
            MAIL_SERVER_TESTING_INPROGRESS = true;
            MailServerUtil.getMailServerStatus();
            MAIL_SERVER_TESTING_INPROGRESS = false;
        }
    }
    
}
