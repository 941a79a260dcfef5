/*
 * Checks that a backup-failure alert becomes a help-desk ticket, end to end. The test records a
 * failed backup for a new device, invoked by 'operator'. It stands up a local JDK HttpServer as
 * the help desk, points ncm.helpdesk.url at it and turns on backup-alert tickets. It then queues
 * an alert for that device. It waits for the ticket request to reach the fake help desk and then
 * polls until the ticket id from the reply is stored. The finally block turns the setting off,
 * clears the property and stops the server.
 */
package com.adventnet.ncm.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;
import com.adventnet.nms.alertdb.Alert;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A backup-failure alert that the host hands to NCMAlertListener raises a ticket at the help desk of ncm.helpdesk.url. */
public class AlertTicketTest {

    @Test
    public void backupFailureAlertRaisesATicket() throws Exception {
        TestServer.start();
        TestServer.device(933301L, "ticket-alert-dev");
        // The 'operator' stored as invokedby is the requester the ticket request must carry.
        TestServer.sql("INSERT INTO NCMOperationStateHolder (resourceid, operationtype, operationstatus, invokedby) VALUES (?, 'Backup', 'FAILURE', 'operator')", 933301L);
        BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        // Port 0 lets the system pick a free port, which is read back when ncm.helpdesk.url is
        // set.
        HttpServer helpDesk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's thread and passes "path body" to the test thread
        // through the queue. Its reply reports success with WORKORDERID 33, the ticket id checked
        // at the end.
        helpDesk.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"operation\": {\"result\": {\"status\": \"Success\"}, \"Details\": {\"WORKORDERID\": \"33\"}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        helpDesk.start();
        System.setProperty("ncm.helpdesk.url", "http://127.0.0.1:" + helpDesk.getAddress().getPort());
        Properties tickets = new Properties();
        try {
            tickets.setProperty(NCMSDPUtil.BACKUP_ALERT, "true");
            NCMSDPUtil.getInstance().setSDPTicketSettings(tickets);
            Properties alert = new Properties();
            alert.setProperty("ALARMCODE", "BackupFailure");
            alert.setProperty("source", "ticket-alert-dev");
            alert.setProperty("severity", "1");
            alert.setProperty("title", "Backup of ticket-alert-dev failed");
            NCMAlertListener.getInstance().addAlertToNCMQueue(new Alert(alert));
            // Waits up to 30 seconds for the request; poll returns null on timeout, and the check
            // that follows then fails the test.
            String request = requests.poll(30, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("/requests {") && request.contains("\"requester\":\"operator\"")
                    && request.contains("\"subject\":\"Backup of ticket-alert-dev failed\""));
            Long ticket = null;
            // The ticket id is stored after the help desk answers, so the test polls it up to 50
            // times at 100 ms, about 5 seconds. The key is the alert's ALARMCODE and source joined
            // by an underscore.
            for (int i = 0; i < 50 && ticket == null; i++) {
                Thread.sleep(100);
                ticket = NCMSDPUtil.getInstance().getTicketIDForRequest(0L, "BackupFailure_ticket-alert-dev");
            }
            assertEquals(Long.valueOf(33), ticket);
        } finally {
            // Turning the ticket setting off and clearing the URL keeps later alerts from raising
            // tickets against a server that is stopped on the next line.
            tickets.setProperty(NCMSDPUtil.BACKUP_ALERT, "false");
            NCMSDPUtil.getInstance().setSDPTicketSettings(tickets);
            System.clearProperty("ncm.helpdesk.url");
            helpDesk.stop(0);
        }
    }
}
