// Stand-in for the host product's licence query ids of a probe.
package com.me.opmanager.extranet.utils.common;

import java.util.concurrent.atomic.AtomicInteger;

public class LicenseQueryUtil {

    private static final LicenseQueryUtil INSTANCE = new LicenseQueryUtil();
    private final AtomicInteger requestId = new AtomicInteger();

    public static LicenseQueryUtil getInstance() {
        return INSTANCE;
    }

    public int getRequestId() {
        return requestId.incrementAndGet();
    }
}
