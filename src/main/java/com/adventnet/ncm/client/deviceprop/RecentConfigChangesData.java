package com.adventnet.ncm.client.deviceprop;

import java.sql.Timestamp;

/**
 * One recently changed configuration version, as the recent changes view shows it.
 */
public class RecentConfigChangesData {

    public final Long versionId;

    public String fileType;

    public Integer versionNo;

    public String annotation;

    public String changedBy;

    public Timestamp timeStamp;

    public byte[] fileContents;

    public RecentConfigChangesData(Long versionId) {
        this.versionId = versionId;
    }
}
