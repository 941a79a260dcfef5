// Stand-in for the host product's mail sender, over JavaMail.
package com.adventnet.nms.smtp;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SmtpMailer {

    private final String server;
    private final String from;
    private final String[] to;
    private final String subject;
    private final String[] cc;
    private final String userName;
    private final String password;
    private final int port;
    private final boolean secure;
    private final boolean tls;

    public SmtpMailer(String server, String from, String[] to, String subject, String[] cc, String userName, String password, String port, boolean secure, boolean tls) {
        this.server = server;
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.cc = cc;
        this.userName = userName;
        this.password = password;
        this.port = Integer.parseInt(port);
        this.secure = secure;
        this.tls = tls;
    }

    /** Sends the content as HTML or plain text, with the file at attachment (when given) attached. */
    public void sendMessage(String attachment, String content, String contentType) throws Exception {
        Properties props = new Properties();
        props.setProperty("mail.smtp.starttls.enable", String.valueOf(tls));
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        if (from != null && !from.isEmpty()) {
            message.setFrom(new InternetAddress(from));
        }
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        if (cc != null) {
            for (String address : cc) {
                message.addRecipient(Message.RecipientType.CC, new InternetAddress(address));
            }
        }
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        MimeBodyPart body = new MimeBodyPart();
        if ("HTML".equalsIgnoreCase(contentType)) {
            body.setContent(content, "text/html; charset=UTF-8");
        } else {
            body.setText(content, "UTF-8");
        }
        MimeMultipart multipart = new MimeMultipart();
        multipart.addBodyPart(body);
        if (attachment != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(attachment);
            multipart.addBodyPart(file);
        }
        message.setContent(multipart);
        send(session, message);
    }

    private void send(Session session, MimeMessage message) throws MessagingException {
        Transport transport = session.getTransport(secure ? "smtps" : "smtp");
        try {
            transport.connect(server, port, userName, password);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
    }
}
