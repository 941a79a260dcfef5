// Example of the host's part in help-desk tickets for alerts: the host product's alert engine (not
// here) hands each alert to NCMAlertListener. This switches the backup-failure tickets on and hands
// over one alert of the device named in the arguments; NCMAlertListener's worker then sends the
// ticket request to the help desk at the setting ncm.helpdesk.url.
package example;

import com.adventnet.ncm.api.NCMAlertListener;
import com.adventnet.ncm.api.NCMSDPUtil;
import com.adventnet.nms.alertdb.Alert;

import java.util.Properties;

public class AlertTicketExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.setProperty(NCMSDPUtil.BACKUP_ALERT, "true");
        NCMSDPUtil.getInstance().setSDPTicketSettings(settings);

        Properties alert = new Properties();
        alert.setProperty("ALARMCODE", "BackupFailure");
        alert.setProperty("source", args[0]);
        alert.setProperty("severity", "1");
        alert.setProperty("title", "Configuration backup of " + args[0] + " failed");
        alert.setProperty("ticketDescription", "The configuration backup of " + args[0] + " failed.");
        NCMAlertListener.getInstance().addAlertToNCMQueue(new Alert(alert));

        // the listener's workers never end: give the ticket request its time, then stop
        Thread.sleep(5000);
        System.exit(0);
    }
}
