// Stand-in for the framework's common query type (select and update queries).
package com.adventnet.ds.query;

public interface Query extends Cloneable, java.io.Serializable {
    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    java.util.List getTableList();

    java.util.List getJoins();
}
