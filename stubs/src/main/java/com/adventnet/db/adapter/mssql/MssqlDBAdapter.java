// Stand-in for the framework's SQL Server adapter, chosen by name by the database tools; SQL Server
// is not used here, so it works as the generic JDBC adapter.
package com.adventnet.db.adapter.mssql;

public class MssqlDBAdapter extends com.adventnet.db.adapter.DBAdapter {
}
