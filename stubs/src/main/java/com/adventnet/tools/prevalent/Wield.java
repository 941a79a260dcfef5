// Stand-in for the host product's licence holder. It answers as an installation with no licence:
// a trial user with no evaluation days left, no device allowance and an expired AMS. It reads no
// licence file and grants nothing.
package com.adventnet.tools.prevalent;

import java.time.LocalDate;
import java.util.Properties;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    public String getUserType() {
        return "T";
    }

    public long getEvaluationDays() {
        return 0L;
    }

    public boolean isBare() {
        return false;
    }

    public String getCompanyName() {
        return "";
    }

    public String getEvaluationExpiryDate() {
        return LocalDate.now().toString();
    }

    public Properties getModuleProperties(String module) {
        Properties props = new Properties();
        if ("Configuration".equals(module)) {
            props.setProperty("NumberOfDevices", "0");
        } else if ("AMS".equals(module)) {
            props.setProperty("Expiry", LocalDate.now().minusDays(1).toString());
        }
        return props;
    }

    /** Re-reads the licence of a module: with no licence there is nothing to read. */
    public void validateInvoke(String module) {
    }
}
