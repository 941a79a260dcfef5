/*
 * Records one reviewer's result for one device of a bulk PCI review request. reviewPCI first
 * checks that the request exists and that USER_ID matches its REVIEWER_ID, then that the device
 * belongs to the request, and any failed check throws before anything is written. The request
 * entry is updated first and the device's review state second; the second step is skipped for a
 * deleted device, so no state row is created for it here.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Records the review of a device in a PCI review request: the device's entry of the request
 * (NCMBulkPCIReviewStatus) becomes REVIEWED with the comments and time, and, unless the device has
 * been deleted, so does its review state (NCMPCIReviewStateHolder).
 */
public class PCIReviewUtil {

    /**
     * Written both as the request entry's STATUS and as the device's REVIEW_STATE.
     */
    public static final String REVIEWED = "REVIEWED";

    private static PCIReviewUtil instance;

    /**
     * Synchronized so that concurrent first calls create one instance.
     */
    public static synchronized PCIReviewUtil getInstance() {
        if (instance == null) {
            instance = new PCIReviewUtil();
        }
        return instance;
    }

    /** REVIEW_ID, RESOURCEID, REVIEW_COMMENTS, USER_ID (who must be the request's reviewer) and deviceDeleted. */
    public void reviewPCI(Map params) throws Exception {
        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
        Object reviewId = params.get("REVIEW_ID");
        Object resourceId = params.get("RESOURCEID");
        DataObject request = persistence.get("NCMBulkPCIReview", new Criteria(new Column("NCMBulkPCIReview", "REVIEW_ID"), reviewId, QueryConstants.EQUAL));
        // Both ids are compared in string form, so a stored Long reviewer id matches a USER_ID
        // given as a number or as text; a missing request fails the same check.
        if (!request.containsTable("NCMBulkPCIReview") || !String.valueOf(request.getFirstValue("NCMBulkPCIReview", "REVIEWER_ID")).equals(String.valueOf(params.get("USER_ID")))) {
            throw new Exception("The user " + params.get("USER_ID") + " is not the reviewer of the request " + reviewId);
        }
        // Filters on both the request and the device, so only this device's entry is changed.
        DataObject status = persistence.get("NCMBulkPCIReviewStatus", new Criteria(new Column("NCMBulkPCIReviewStatus", "REVIEW_ID"), reviewId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMBulkPCIReviewStatus", "RESOURCEID"), resourceId, QueryConstants.EQUAL)));
        if (!status.containsTable("NCMBulkPCIReviewStatus")) {
            throw new Exception("The device " + resourceId + " is not in the review request " + reviewId);
        }
        Row row = status.getFirstRow("NCMBulkPCIReviewStatus");
        row.set("STATUS", REVIEWED);
        row.set("REVIEW_COMMENTS", params.get("REVIEW_COMMENTS"));
        // The time of this call, taken from the server clock.
        row.set("REVIEWED_TIME", new Timestamp(System.currentTimeMillis()));
        status.updateRow(row);
        persistence.update(status);
        // Only Boolean.TRUE skips the state update; null, false or the text "true" all go on to
        // it.
        if (Boolean.TRUE.equals(params.get("deviceDeleted"))) {
            return;
        }
        DataObject state = persistence.get("NCMPCIReviewStateHolder", new Criteria(new Column("NCMPCIReviewStateHolder", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        Row stateRow = state.containsTable("NCMPCIReviewStateHolder") ? state.getFirstRow("NCMPCIReviewStateHolder") : null;
        // The device's first review adds its state row; later reviews overwrite REVIEW_STATE on
        // the existing row.
        if (stateRow == null) {
            stateRow = new Row("NCMPCIReviewStateHolder");
            stateRow.set("RESOURCEID", resourceId);
            stateRow.set("REVIEW_STATE", REVIEWED);
            state.addRow(stateRow);
            persistence.add(state);
        } else {
            stateRow.set("REVIEW_STATE", REVIEWED);
            state.updateRow(stateRow);
            persistence.update(state);
        }
    }
}
