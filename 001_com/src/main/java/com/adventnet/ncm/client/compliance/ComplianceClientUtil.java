package com.adventnet.ncm.client.compliance;

public class ComplianceClientUtil {

    private static ComplianceClientUtil instance;

    public static synchronized ComplianceClientUtil getInstance() {
        if (instance == null) {
            instance = new ComplianceClientUtil();
        }
        return instance;
    }
}
