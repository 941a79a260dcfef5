// Stand-in for the host product's snapshot details: the host's snapshot pages, of which this
// server defines none, so every snapshot has an empty list.
package com.adventnet.me.opmanager.server.widgets;

import java.util.ArrayList;
import java.util.List;

public class SnapshotDetails {

    public static List getSnapDetailsList(String snapshotName) {
        return new ArrayList();
    }
}
