// Stand-in for the framework's personality registry: a personality is a dominant table and the
// tables that share its key, listed in the schema tables PersonalityConfiguration and
// ConstituentTable; a personality not listed there is the table of the same name alone, or, for
// a device personality with no table of its own, the Resources table.
package com.adventnet.persistence.personality;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PersonalityConfigurationUtil {
    private PersonalityConfigurationUtil() {
    }

    public static String getDominantTableForPersonality(String personalityName) throws DataAccessException {
        DataObject d = DataAccess.get("PersonalityConfiguration",
            new Criteria(new Column("PersonalityConfiguration", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL));
        if (!d.isEmpty()) return (String) d.getFirstValue("PersonalityConfiguration", "DOMINANTTABLE");
        return MetaDataUtil.getTableDefinitionByName(personalityName) != null ? personalityName : "Resources";
    }

    public static List getConstituentTables(String personalityName) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("ConstituentTable"));
        sq.addSelectColumn(new Column("ConstituentTable", "*"));
        sq.setCriteria(new Criteria(new Column("ConstituentTable", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL));
        sq.addSortColumn(new SortColumn(new Column("ConstituentTable", "TABLEINDEX"), true));
        List l = new ArrayList();
        for (Iterator it = DataAccess.get(sq).getRows("ConstituentTable"); it.hasNext(); ) l.add(((Row) it.next()).get("TABLENAME"));
        if (l.isEmpty()) l.add(getDominantTableForPersonality(personalityName));
        return l;
    }
}
