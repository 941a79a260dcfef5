package com.adventnet.ncm.client.download;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the "download later" choice of the download forms. The draft download controller holds
 * the reading; the other download views reach it through here.
 */
public class ScheduleDownloadClientUtil {

    private static ScheduleDownloadClientUtil instance;

    private final DownloadDraftViewController reader = new DownloadDraftViewController();

    public static synchronized ScheduleDownloadClientUtil getInstance() {
        if (instance == null) {
            instance = new ScheduleDownloadClientUtil();
        }
        return instance;
    }

    public boolean isScheduledDownload(HttpServletRequest request) {
        return reader.isScheduledDownload(request);
    }

    public long getScheduledTime(HttpServletRequest request) throws Exception {
        return reader.getScheduledTime(request);
    }
}
