package com.adventnet.ncm.devicemgmt.changemgmt;

import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * A rollback action of a change management rule: once the transaction that stored the new
 * version has committed, the chosen earlier version is uploaded to the device as the file type.
 * The upload runs as the user "system", so the backup after it ("DE User: system") rolls nothing
 * back again.
 */
public class RollbackSyncInterface implements Synchronization {

    private static final Logger LOGGER = Logger.getLogger(RollbackSyncInterface.class.getName());

    private final Long resourceId;

    private final Long versionId;

    private final String fileType;

    public RollbackSyncInterface(Long resourceId, Long versionId, String fileType) {
        this.resourceId = resourceId;
        this.versionId = versionId;
        this.fileType = fileType;
    }

    public void beforeCompletion() {
    }

    public void afterCompletion(int status) {
        if (status != Status.STATUS_COMMITTED) {
            return;
        }
        try {
            DeviceMgmtUtils.getInstance().uploadConfigByVersionId(resourceId, "system", versionId, fileType, "System", false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Rollback of " + resourceId + " to version " + versionId + " failed", e);
        }
    }
}
