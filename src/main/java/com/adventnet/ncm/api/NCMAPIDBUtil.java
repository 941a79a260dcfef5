package com.adventnet.ncm.api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;

/** Database reads of the API: the names of the tag custom columns (NCMTagCustomColumnDetails). */
public class NCMAPIDBUtil {

    private static NCMAPIDBUtil instance = null;

    public static synchronized NCMAPIDBUtil getInstance() {
        if (instance == null) {
            instance = new NCMAPIDBUtil();
        }
        return instance;
    }

    public DataObject getTagCustomColumnDObj() throws Exception {
        return NCMLookupUtil.getInstance().getPersistence().get("NCMTagCustomColumnDetails", (Criteria) null);
    }
}
