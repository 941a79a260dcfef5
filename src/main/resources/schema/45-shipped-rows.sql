-- Rows the product ships for the built-in account and the settings screens (after the tables of
-- 00-ncm.sql and the accounts of 40-auth.sql). Stored queries are written as QueryUtil stores them;
-- their ids come from the sequences.

-- The roles the code checks besides Administrator and Operator; the built-in admin holds full access.
INSERT INTO AaaRole (NAME) VALUES ('FullAccessAdmin'), ('PowerUser');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID)
    SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r
    WHERE l.NAME = 'admin' AND r.NAME = 'FullAccessAdmin';

-- The admin's device view, as UserManagementUtil.constructUserDO stores it for an Administrator:
-- Resources joined to NCMResourcesInfo, SIMULATED = false.
INSERT INTO SelectQuery DEFAULT VALUES;
INSERT INTO SelectTable (queryid, tablealias, tablename, tableindex)
    SELECT currval('selectquery_queryid_seq'), t, t, i FROM (VALUES ('Resources', 0), ('NCMResourcesInfo', 1)) v (t, i);
INSERT INTO SelectColumn (queryid, columnindex, tablealias, columnname, columnalias)
    VALUES (currval('selectquery_queryid_seq'), 0, 'Resources', '*', '*');
INSERT INTO JoinTable (queryid, tablealias, referencedtable, jointype)
    VALUES (currval('selectquery_queryid_seq'), 'NCMResourcesInfo', 'Resources', 2);
INSERT INTO JoinColumns (queryid, tablealias, basetablecolumn, referencedtablecolumn)
    VALUES (currval('selectquery_queryid_seq'), 'NCMResourcesInfo', 'RESOURCEID', 'RESOURCEID');
INSERT INTO Criteria (queryid, logicalrepresentation) VALUES (currval('selectquery_queryid_seq'), '1');
INSERT INTO RelationalCriteria (queryid, criteriaid, relationalcriteriaid, tablealias, columnname, comparator, value, value_datatype, casesensitive)
    VALUES (currval('selectquery_queryid_seq'), currval('criteria_criteriaid_seq'), 1, 'Resources', 'SIMULATED', 0, 'false', 'BOOLEAN', true);
INSERT INTO NCMUserDevicesInfo (login_id, query_id)
    SELECT LOGIN_ID, currval('selectquery_queryid_seq') FROM AaaLogin WHERE NAME = 'admin';

-- The default device group (ReportUtil.DEFAULT_DEVICEGROUP_NAME), a global group of the admin that
-- holds every device: the query of NCMUserMgmtUtil.getResourceSelectQuery with the primary
-- interface, as DeviceGroupViewController stores a group.
INSERT INTO SelectQuery DEFAULT VALUES;
INSERT INTO SelectTable (queryid, tablealias, tablename, tableindex)
    SELECT currval('selectquery_queryid_seq'), t, t, i FROM (VALUES ('Resources', 0), ('NEComponent', 1), ('NEInterface', 2),
        ('IPv4Address', 3), ('NCMResourcesInfo', 4), ('NCMDeviceTemplate', 5), ('NCMVendorDevice', 6), ('NCMVendor', 7),
        ('NCMResourceStateHolder', 8), ('NCMResource', 9), ('NCMResourceCustomColumn', 10), ('ManagedStateHolder', 11)) v (t, i);
INSERT INTO SelectColumn (queryid, columnindex, tablealias, columnname, columnalias)
    SELECT currval('selectquery_queryid_seq'), i, t, '*', '*' FROM (VALUES ('Resources', 0), ('IPv4Address', 1), ('ManagedStateHolder', 2)) v (t, i);
INSERT INTO SortColumn (queryid, sortindex, tablealias, columnname, columnalias, ascending_order, casesensitive)
    VALUES (currval('selectquery_queryid_seq'), 0, 'Resources', 'RESOURCENAME', 'RESOURCENAME', true, true);
INSERT INTO JoinTable (queryid, tablealias, referencedtable, jointype)
    SELECT currval('selectquery_queryid_seq'), t, r, j FROM (VALUES ('NEComponent', 'Resources', 2), ('NEInterface', 'NEComponent', 2),
        ('IPv4Address', 'NEInterface', 2), ('NCMResourcesInfo', 'Resources', 2), ('NCMDeviceTemplate', 'NCMResourcesInfo', 2),
        ('NCMVendorDevice', 'NCMDeviceTemplate', 2), ('NCMVendor', 'NCMVendorDevice', 2), ('NCMResourceStateHolder', 'NCMResourcesInfo', 2),
        ('NCMResource', 'Resources', 2), ('NCMResourceCustomColumn', 'Resources', 1), ('ManagedStateHolder', 'Resources', 1)) v (t, r, j);
INSERT INTO JoinColumns (queryid, tablealias, basetablecolumn, referencedtablecolumn)
    SELECT currval('selectquery_queryid_seq'), t, b, r FROM (VALUES ('NEComponent', 'RESOURCEID', 'NETWORKELEMENTID'),
        ('NEInterface', 'RESOURCEID', 'RESOURCEID'), ('IPv4Address', 'NEINTERFACEADDRESSID', 'ADDRESSID'),
        ('NCMResourcesInfo', 'RESOURCEID', 'RESOURCEID'), ('NCMDeviceTemplate', 'DEVICETEMPLATEID', 'DEVICETEMPLATEID'),
        ('NCMVendorDevice', 'DEVICETEMPLATEID', 'DEVICETEMPLATEID'), ('NCMVendor', 'VENDORID', 'VENDORID'),
        ('NCMResourceStateHolder', 'RESOURCEID', 'RESOURCEID'), ('NCMResource', 'RESOURCEID', 'RESOURCEID'),
        ('NCMResourceCustomColumn', 'RESOURCEID', 'RESOURCEID'), ('ManagedStateHolder', 'RESOURCEID', 'RESOURCEID')) v (t, b, r);
INSERT INTO Criteria (queryid, logicalrepresentation) VALUES (currval('selectquery_queryid_seq'), '1');
INSERT INTO RelationalCriteria (queryid, criteriaid, relationalcriteriaid, tablealias, columnname, comparator, value, value_datatype, casesensitive)
    VALUES (currval('selectquery_queryid_seq'), currval('criteria_criteriaid_seq'), 1, 'NEInterface', 'ISPRIMARY', 0, 'true', 'BOOLEAN', true);
INSERT INTO NCMDeviceGroup (device_group_name, device_group_type, description, selectqueryid, login_id, global_group)
    SELECT 'All Devices Group', 'Criteria_Group', 'All devices', currval('selectquery_queryid_seq'), LOGIN_ID, true FROM AaaLogin WHERE NAME = 'admin';

-- Settings that the screens update in place: proxy (direct connection), SNMP trap manager, the
-- From address of the product's mails, and the account that devices copy files to the SSH/SCP
-- receiver with (the README names it).
INSERT INTO NCMClientProps (propertyname, propertyvalue) VALUES
    ('DIRECT_CONNECTION_TO_INTERNET', 'true'), ('PROXY_HOST', ''), ('PROXY_PORT', '80'), ('PROXY_USERNAME', ''), ('PROXY_PASSWORD', ''),
    ('TRAP_MGR_HOST', '127.0.0.1'), ('TRAP_MGR_PORT', '162'), ('TRAP_COMMUNITY', 'public'),
    ('FROM_MAIL_ADDRESS', 'ncm@localhost'),
    ('ncm.scp.username', 'ncmscp'), ('ncm.scp.password', 'ncmscp');

-- The mail server settings of the mail screen (kept beside Mail_Server).
INSERT INTO ACMailConfig (server, port, fromaddress) VALUES ('127.0.0.1', 25, 'ncm@localhost');
