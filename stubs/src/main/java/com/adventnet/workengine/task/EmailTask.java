// Stand-in for the framework's mail task (work flow "PollingEMailTask"): sends the message of
// each user view's Email_Task_Input row to its To_Address and CC_Address rows, with its Attachment_Input files,
// through the mail server of the Mail_Server table.
package com.adventnet.workengine.task;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EmailTask implements Task {

    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            DataObject servers = DataAccess.get("Mail_Server", (com.adventnet.ds.query.Criteria) null);
            if (!servers.containsTable("Mail_Server")) {
                throw new TaskExecutionException("No mail server is configured");
            }
            Row server = servers.getFirstRow("Mail_Server");
            Properties props = new Properties();
            props.put("mail.smtp.host", server.get("SERVER_NAME"));
            props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
            Session session = Session.getInstance(props);
            for (Object view : context.getWorkFlowMessage().getUserViews()) {
                send(session, server, (DataObject) view);
            }
        } catch (TaskExecutionException e) {
            throw e;
        } catch (Exception e) {
            throw new TaskExecutionException("Cannot send the mail", e);
        }
    }

    private static void send(Session session, Row server, DataObject mail) throws Exception {
        Row email = mail.getFirstRow("Email_Task_Input");
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress((String) email.get("FROM_ADDRESS")));
        for (Iterator it = mail.getRows("To_Address"); it.hasNext();) {
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress((String) ((Row) it.next()).get("TO_ADDRESS")));
        }
        for (Iterator it = mail.getRows("CC_Address"); it.hasNext();) {
            msg.addRecipient(Message.RecipientType.CC, new InternetAddress(((String) ((Row) it.next()).get("CC_ADDRESS")).trim()));
        }
        msg.setSubject((String) email.get("SUBJECT"), "UTF-8");
        Multipart parts = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        String text = email.get("MESSAGE") == null ? "" : (String) email.get("MESSAGE");
        body.setText(text, "UTF-8", text.contains("<html") ? "html" : "plain");
        parts.addBodyPart(body);
        for (Iterator it = mail.getRows("Attachment_Input"); it.hasNext();) {
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(new File((String) ((Row) it.next()).get("FILE_PATH")));
            parts.addBodyPart(file);
        }
        msg.setContent(parts);
        Transport transport = session.getTransport("smtp");
        String user = (String) server.get("USER_NAME");
        if (user != null && !user.isEmpty()) {
            transport.connect(user, (String) server.get("PASSWORD"));
        } else {
            transport.connect();
        }
        try {
            transport.sendMessage(msg, msg.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    public void stopTask() {
    }
}
