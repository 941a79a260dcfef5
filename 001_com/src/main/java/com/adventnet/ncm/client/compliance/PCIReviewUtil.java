package com.adventnet.ncm.client.compliance;

public class PCIReviewUtil {

    private static PCIReviewUtil instance;

    public static synchronized PCIReviewUtil getInstance() {
        if (instance == null) {
            instance = new PCIReviewUtil();
        }
        return instance;
    }
}
