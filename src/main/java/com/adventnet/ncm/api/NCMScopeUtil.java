package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/** Who may see what: the user who created the schedule that wrote a result file. */
public class NCMScopeUtil {

    private static NCMScopeUtil instance = null;

    public static synchronized NCMScopeUtil getInstance() {
        if (instance == null) {
            instance = new NCMScopeUtil();
        }
        return instance;
    }

    /**
     * The login id of the creator of the schedule whose run wrote the file of the folder (a path
     * of NCMScheduleResultAudit), or null.
     */
    public Long getCreatedUserForScheduleAudit(String parentDirectory, String fileName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String path = parentDirectory + "/" + fileName;
        Criteria cri = new Criteria(new Column("NCMScheduleResultAudit", "FILEPATH"), path, QueryConstants.EQUAL);
        DataObject dobj = persistence.get("NCMScheduleResultAudit", cri);
        if (dobj.isEmpty()) {
            return null;
        }
        Object loginName = dobj.getFirstValue("NCMScheduleResultAudit", "LOGIN_NAME");
        dobj = persistence.get("AaaLogin", new Criteria(new Column("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("AaaLogin", "LOGIN_ID");
    }
}
