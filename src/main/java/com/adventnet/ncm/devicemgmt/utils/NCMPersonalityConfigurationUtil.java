package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMLookupUtil;

/**
 * Maps a device personality to the table that holds its properties.
 */
public class NCMPersonalityConfigurationUtil {

    /**
     * The dominant table that the personality configuration names for the personality, else the
     * personality name itself (the table an imported template creates).
     */
    public static String renamePersonalityIfNeeded(String personalityName) throws Exception {
        Object table = NCMLookupUtil.getInstance().getPersistence().get("PersonalityConfiguration", new Criteria(new Column("PersonalityConfiguration", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL)).getFirstValue("PersonalityConfiguration", "DOMINANTTABLE");
        return table == null ? personalityName : (String) table;
    }
}
