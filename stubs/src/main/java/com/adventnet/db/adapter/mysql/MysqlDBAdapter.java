// Stand-in for the framework's MySQL adapter, chosen by name by the database tools; MySQL is not
// used here, so it works as the generic JDBC adapter.
package com.adventnet.db.adapter.mysql;

public class MysqlDBAdapter extends com.adventnet.db.adapter.DBAdapter {
}
