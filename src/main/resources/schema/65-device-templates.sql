-- The device types the product ships: what a device of each type is made of (personalities), how
-- it is reached (protocols, credentials), which configuration operations it has and the CLI
-- commands or REST calls behind them.

-- Personalities that AddResource builds a device from: a dominant table and the tables sharing
-- its key.
INSERT INTO PersonalityConfiguration (personalityname, dominanttable) VALUES
    ('CiscoIOS', 'Resources'), ('FortiGate', 'Resources'), ('IPInterface', 'Resources'),
    ('IPNetwork', 'Resources'), ('IPv4Address', 'IPv4Address');

INSERT INTO ConstituentTable (personalityname, tablename, tableindex)
    SELECT p.name, t.tablename, t.tableindex FROM (VALUES ('CiscoIOS'), ('FortiGate')) AS p (name),
        (VALUES ('Resources', 1), ('NetworkElement', 2), ('NENetwork', 3), ('NEDetails', 4), ('NCMResource', 5),
                ('ResourceContainer', 6), ('ResourceContainee', 7), ('ResourceConnection', 8), ('AlarmStateHolder', 9),
                ('ManagedStateHolder', 10))
        AS t (tablename, tableindex);
INSERT INTO ConstituentTable (personalityname, tablename, tableindex) VALUES
    ('IPInterface', 'Resources', 1), ('IPInterface', 'NEComponent', 2), ('IPInterface', 'NEInterface', 3),
    ('IPInterface', 'IPInterface', 4), ('IPInterface', 'IPInterfaceNetwork', 5), ('IPInterface', 'NEInterfaceDetails', 6),
    ('IPInterface', 'ResourceContainer', 7), ('IPInterface', 'ResourceContainee', 8), ('IPInterface', 'ResourceConnection', 9),
    ('IPInterface', 'AlarmStateHolder', 10),
    ('IPNetwork', 'Resources', 1), ('IPNetwork', 'Network', 2), ('IPNetwork', 'IPNetwork', 3),
    ('IPNetwork', 'ResourceContainer', 4), ('IPNetwork', 'ResourceContainee', 5), ('IPNetwork', 'ResourceConnection', 6),
    ('IPNetwork', 'AlarmStateHolder', 7),
    ('IPv4Address', 'IPv4Address', 1);

-- Protocols, and the credentials a device holds for each, with their protocol (credential names as
-- the code reads them: PROTOCOL_Name for the command line, the REST connectors' own names for REST).
INSERT INTO NCMProtocol (protocolname)
    SELECT p FROM (VALUES ('TELNET'), ('SSH'), ('SNMP'), ('REST')) AS v (p)
    WHERE NOT EXISTS (SELECT 1 FROM NCMProtocol WHERE protocolname = p);

INSERT INTO NCMCredentialValueDef (credentialname, protocolid)
    SELECT c, (SELECT protocolid FROM NCMProtocol WHERE protocolname = p) FROM (
        SELECT p || '_' || n AS c, p FROM (VALUES ('TELNET'), ('SSH')) AS x (p),
            (VALUES ('LoginName'), ('Password'), ('Prompt'), ('EnableUserName'), ('EnablePassword'), ('EnablePrompt'),
                    ('RemotePort'), ('LoginPrompt'), ('PasswordPrompt'), ('EnableUserNamePrompt'), ('EnablePasswordPrompt')) AS y (n)
        UNION ALL SELECT n, 'SNMP' FROM (VALUES ('ReadCommunity'), ('WriteCommunity'), ('SnmpVersion'), ('SnmpPort')) AS z (n)
        UNION ALL SELECT n, 'REST' FROM (VALUES ('RemoteHost'), ('protocol'), ('username'), ('password'), ('authtype'),
            ('access_token'), ('vdom')) AS r (n)) AS d
    WHERE NOT EXISTS (SELECT 1 FROM NCMCredentialValueDef WHERE credentialname = c);

-- The device types: Cisco IOS over the command line, FortiGate over the FortiOS REST API.
INSERT INTO DeviceRESTTemplate (name, displayname, description, vendor, base_os_version, base_url_format, params) VALUES
    ('FortiOS', 'FortiOS', 'FortiGate firewalls through the FortiOS REST API', 'Fortinet', '6.0', '{protocol}://{RemoteHost}',
     '[{"name":"RemoteHost"},{"name":"protocol"},{"name":"authtype"},{"name":"username"},{"name":"password"},{"name":"access_token"}]');

INSERT INTO DeviceRESTOperation (name, templateid, api_url, request_type, operation_type, favourite, createdby, last_modified_time)
    SELECT v.name, t.templateid, v.url, 'GET', 'API', false, 'System', 0
    FROM DeviceRESTTemplate t, (VALUES ('Configuration Backup', '/api/v2/monitor/system/config/backup?scope=global'),
                                       ('System Status', '/api/v2/monitor/system/status')) AS v (name, url)
    WHERE t.name = 'FortiOS';

INSERT INTO NCMPersonality (personalityname, displayname) VALUES ('CiscoIOS', 'Cisco IOS'), ('FortiGate', 'FortiGate');

INSERT INTO NCMDeviceTemplate (displayname, templatename, ostype, resttemplateid) VALUES
    ('Cisco IOS', 'Cisco IOS', 'IOS', NULL),
    ('FortiGate', 'FortiGate', 'FortiOS', (SELECT templateid FROM DeviceRESTTemplate WHERE name = 'FortiOS'));

INSERT INTO NCMDevicePersonality (personalityid, devicetemplateid)
    SELECT p.personalityid, t.devicetemplateid FROM NCMPersonality p JOIN NCMDeviceTemplate t ON t.displayname = p.displayname;

INSERT INTO NCMConfigFileFormat (fileformat, personalityid) SELECT 'Text', personalityid FROM NCMPersonality;

INSERT INTO NCMCLILoginParams (commandsuffix, personalityid, enablecommand)
    SELECT '
', personalityid, 'enable' FROM NCMPersonality WHERE personalityname = 'CiscoIOS';

INSERT INTO NCMVendor (vendorname) VALUES ('Cisco'), ('Fortinet');
INSERT INTO NCMVendorDevice (devicetemplateid, vendorid)
    SELECT t.devicetemplateid, v.vendorid FROM NCMDeviceTemplate t, NCMVendor v
    WHERE (t.displayname, v.vendorname) IN (('Cisco IOS', 'Cisco'), ('FortiGate', 'Fortinet'));

-- How each type is reached: the management protocol and the one that carries the configuration
-- (over the same session here).
INSERT INTO NCMProtocolCombination (managementprotocolid, transferprotocolid, devicetemplateid, displayname)
    SELECT p.protocolid, p.protocolid, t.devicetemplateid, p.protocolname FROM NCMProtocol p, NCMDeviceTemplate t
    WHERE (t.displayname, p.protocolname) IN (('Cisco IOS', 'TELNET'), ('Cisco IOS', 'SSH'), ('FortiGate', 'REST'));

-- The configuration operations, the file each reads or writes, and how long each may take.
INSERT INTO NCMOperation (operationtype, operationname) VALUES
    ('Backup', 'BackupRunningConfig'), ('Backup', 'BackupStartupConfig'),
    ('Upload', 'UploadRunningConfig'), ('CopyRunningToStartup', 'CopyRunningToStartup');

INSERT INTO NCMOperationToFileMap (filetype, operationid)
    SELECT f, operationid FROM NCMOperation JOIN (VALUES ('BackupRunningConfig', 'Running'), ('BackupStartupConfig', 'Startup'),
        ('UploadRunningConfig', 'Running')) AS v (op, f) ON v.op = operationname;

INSERT INTO NCMOperationTimeout (operationid, timeout) SELECT operationid, 120000 FROM NCMOperation;

-- The command lines of each operation of Cisco IOS, the same over telnet ("CLI") and SSH,
-- sent in record order; ${UserInput:NAME} is filled from the operation's input.
INSERT INTO CLICommand (recordid, command) VALUES
    ('CiscoIOS_1_terminal_length', 'terminal length 0'),
    ('CiscoIOS_2_show_running', 'show running-config'),
    ('CiscoIOS_2_show_startup', 'show startup-config'),
    ('CiscoIOS_2_upload_running', 'configure terminal' || chr(10) || '${UserInput:CONFIGURATION}' || chr(10) || 'end'),
    ('CiscoIOS_2_write_memory', 'write memory');

INSERT INTO RecordInformation (recordid, personalityname, operationname, protocol)
    SELECT r, 'CiscoIOS', op, p FROM (VALUES ('CLI'), ('SSH')) AS x (p),
        (VALUES ('CiscoIOS_1_terminal_length', 'BackupRunningConfig'), ('CiscoIOS_2_show_running', 'BackupRunningConfig'),
                ('CiscoIOS_1_terminal_length', 'BackupStartupConfig'), ('CiscoIOS_2_show_startup', 'BackupStartupConfig'),
                ('CiscoIOS_2_upload_running', 'UploadRunningConfig'), ('CiscoIOS_2_write_memory', 'CopyRunningToStartup')) AS y (r, op);

INSERT INTO ProtocolInformation (interactionid, operationname, personalityname, protocol)
    SELECT 'CiscoIOS_' || p || '_ispec', operationname, 'CiscoIOS', p FROM NCMOperation, (VALUES ('CLI'), ('SSH')) AS x (p);

-- The operations each protocol combination offers; a device gets those of its combination
-- (command map of the CommandMapping work flow). Backups read the configuration from the answer
-- to one record; an upload hands the configuration to its command as CONFIGURATION.
INSERT INTO NCMDeviceOperation (taskhandling, deviceprotocolid, commandmapid, operationid)
    SELECT true, c.deviceprotocolid, 'NCMDefaultCommandMap', o.operationid
    FROM NCMProtocolCombination c JOIN NCMProtocol p ON p.protocolid = c.managementprotocolid, NCMOperation o
    WHERE p.protocolname <> 'REST' OR o.operationname = 'BackupRunningConfig';

INSERT INTO NCMReadFromResponse (deviceprotocolid, operationid, recordid)
    SELECT d.deviceprotocolid, o.operationid, v.r FROM NCMDeviceOperation d JOIN NCMOperation o ON o.operationid = d.operationid
        JOIN (VALUES ('BackupRunningConfig', 'CiscoIOS_2_show_running'), ('BackupStartupConfig', 'CiscoIOS_2_show_startup')) AS v (op, r)
        ON v.op = o.operationname;

INSERT INTO NCMUserInputKey (deviceprotocolid, operationid, userinputkey)
    SELECT d.deviceprotocolid, d.operationid, 'CONFIGURATION' FROM NCMDeviceOperation d
        JOIN NCMOperation o ON o.operationid = d.operationid WHERE o.operationtype = 'Upload';

-- Work flows that a device's addition runs: the filter that gives a supported device its state
-- rows before it is stored, the mapping that completes its configuration data (template,
-- protocol, credentials) after, and the command mapping that gives it its operations.
INSERT INTO WorkFlow (workflow_name, workflow_type) VALUES
    ('NCMDiscoveryFilter', 'ResourceAddition'), ('NCMDeviceMapper', 'ResourceAdded'), ('NCMCommandMapping', 'CommandMapping');

INSERT INTO Task_Conf (workflow_name, task_order, class_name) VALUES
    ('NCMDiscoveryFilter', 1, 'com.adventnet.ncm.deviceconfig.discovery.DiscoveryFilter'),
    ('NCMDeviceMapper', 1, 'com.adventnet.ncm.deviceconfig.task.DeviceMapperTask'),
    ('NCMCommandMapping', 1, 'com.adventnet.ncm.deviceconfig.task.ResourceCommandAssociation');

INSERT INTO NCMCommandMapping (task_template_id, commandmapid)
    SELECT task_template_id, 'NCMDefaultCommandMap' FROM Task_Conf WHERE workflow_name = 'NCMCommandMapping';

-- Cisco IOS Switch: a Cisco IOS device that is a switch (its row in the CiscoSwitch table makes it
-- one), reached and backed up as Cisco IOS is, with the same commands.
INSERT INTO PersonalityConfiguration (personalityname, dominanttable) VALUES ('CiscoSwitch', 'CiscoSwitch');
INSERT INTO ConstituentTable (personalityname, tablename, tableindex)
    SELECT 'CiscoSwitch', tablename, tableindex FROM ConstituentTable WHERE personalityname = 'CiscoIOS'
    UNION ALL SELECT 'CiscoSwitch', 'CiscoSwitch', 11;

INSERT INTO NCMPersonality (personalityname, displayname) VALUES ('CiscoSwitch', 'Cisco IOS Switch');
INSERT INTO NCMDeviceTemplate (displayname, templatename, ostype) VALUES ('Cisco IOS Switch', 'Cisco IOS Switch', 'IOS');
INSERT INTO NCMDevicePersonality (personalityid, devicetemplateid)
    SELECT p.personalityid, t.devicetemplateid FROM NCMPersonality p JOIN NCMDeviceTemplate t ON t.displayname = p.displayname
    WHERE p.personalityname = 'CiscoSwitch';
INSERT INTO NCMConfigFileFormat (fileformat, personalityid) SELECT 'Text', personalityid FROM NCMPersonality WHERE personalityname = 'CiscoSwitch';
INSERT INTO NCMCLILoginParams (commandsuffix, personalityid, enablecommand)
    SELECT l.commandsuffix, s.personalityid, l.enablecommand FROM NCMCLILoginParams l
        JOIN NCMPersonality i ON i.personalityid = l.personalityid AND i.personalityname = 'CiscoIOS', NCMPersonality s
    WHERE s.personalityname = 'CiscoSwitch';
INSERT INTO NCMVendorDevice (devicetemplateid, vendorid)
    SELECT t.devicetemplateid, v.vendorid FROM NCMDeviceTemplate t, NCMVendor v WHERE t.displayname = 'Cisco IOS Switch' AND v.vendorname = 'Cisco';

INSERT INTO NCMProtocolCombination (managementprotocolid, transferprotocolid, devicetemplateid, displayname)
    SELECT c.managementprotocolid, c.transferprotocolid, s.devicetemplateid, c.displayname
    FROM NCMProtocolCombination c JOIN NCMDeviceTemplate i ON i.devicetemplateid = c.devicetemplateid AND i.displayname = 'Cisco IOS',
        NCMDeviceTemplate s WHERE s.displayname = 'Cisco IOS Switch' ORDER BY c.deviceprotocolid;

INSERT INTO RecordInformation (recordid, personalityname, operationname, protocol)
    SELECT recordid, 'CiscoSwitch', operationname, protocol FROM RecordInformation WHERE personalityname = 'CiscoIOS';
INSERT INTO ProtocolInformation (interactionid, operationname, personalityname, protocol)
    SELECT 'CiscoSwitch_' || protocol || '_ispec', operationname, 'CiscoSwitch', protocol FROM ProtocolInformation WHERE personalityname = 'CiscoIOS';

-- The switch's combinations offer what the router's of the same name offer.
CREATE TEMPORARY TABLE SwitchCombination AS
    SELECT i.deviceprotocolid AS ios, s.deviceprotocolid AS switch FROM NCMProtocolCombination i
        JOIN NCMDeviceTemplate it ON it.devicetemplateid = i.devicetemplateid AND it.displayname = 'Cisco IOS'
        JOIN NCMProtocolCombination s ON s.displayname = i.displayname
        JOIN NCMDeviceTemplate st ON st.devicetemplateid = s.devicetemplateid AND st.displayname = 'Cisco IOS Switch';
INSERT INTO NCMDeviceOperation (taskhandling, deviceprotocolid, commandmapid, operationid)
    SELECT d.taskhandling, c.switch, d.commandmapid, d.operationid FROM NCMDeviceOperation d JOIN SwitchCombination c ON c.ios = d.deviceprotocolid;
INSERT INTO NCMReadFromResponse (deviceprotocolid, operationid, recordid)
    SELECT c.switch, r.operationid, r.recordid FROM NCMReadFromResponse r JOIN SwitchCombination c ON c.ios = r.deviceprotocolid;
INSERT INTO NCMUserInputKey (deviceprotocolid, operationid, userinputkey)
    SELECT c.switch, k.operationid, k.userinputkey FROM NCMUserInputKey k JOIN SwitchCombination c ON c.ios = k.deviceprotocolid;
DROP TABLE SwitchCombination;

-- A device's operations are those of its protocol combination: they go with its protocol row when
-- another combination is chosen (DeviceConfigUtil.populateResourceOperations).
ALTER TABLE NCMResourcesOperation ADD FOREIGN KEY (resourceid) REFERENCES NCMResourcesProtocol (resourceid) ON DELETE CASCADE;

-- Script execution (command-line templates, DeviceMgmtUtils.SCRIPT_EXECUTION_OPERATION_NAME) on
-- Cisco IOS and Cisco IOS Switch over telnet and SSH: the template's commands, which come as the
-- user input CommandToExecute, sent as they are.
INSERT INTO NCMOperation (operationtype, operationname) VALUES ('ScriptExecution', 'ScriptExecution');
INSERT INTO NCMOperationTimeout (operationid, timeout) SELECT operationid, 120000 FROM NCMOperation WHERE operationname = 'ScriptExecution';
INSERT INTO CLICommand (recordid, command) VALUES ('CiscoIOS_2_script', '${UserInput:CommandToExecute}');
INSERT INTO RecordInformation (recordid, personalityname, operationname, protocol)
    SELECT 'CiscoIOS_2_script', n, 'ScriptExecution', p FROM (VALUES ('CiscoIOS'), ('CiscoSwitch')) AS x (n), (VALUES ('CLI'), ('SSH')) AS y (p);
INSERT INTO ProtocolInformation (interactionid, operationname, personalityname, protocol)
    SELECT n || '_' || p || '_ispec', 'ScriptExecution', n, p FROM (VALUES ('CiscoIOS'), ('CiscoSwitch')) AS x (n), (VALUES ('CLI'), ('SSH')) AS y (p);
INSERT INTO NCMDeviceOperation (taskhandling, deviceprotocolid, commandmapid, operationid)
    SELECT true, c.deviceprotocolid, 'NCMDefaultCommandMap', o.operationid
    FROM NCMProtocolCombination c JOIN NCMDeviceTemplate t ON t.devicetemplateid = c.devicetemplateid
        JOIN NCMProtocol p ON p.protocolid = c.managementprotocolid, NCMOperation o
    WHERE t.displayname IN ('Cisco IOS', 'Cisco IOS Switch') AND p.protocolname IN ('TELNET', 'SSH') AND o.operationname = 'ScriptExecution';
INSERT INTO NCMUserInputKey (deviceprotocolid, operationid, userinputkey)
    SELECT d.deviceprotocolid, d.operationid, 'CommandToExecute' FROM NCMDeviceOperation d
        JOIN NCMOperation o ON o.operationid = d.operationid WHERE o.operationname = 'ScriptExecution';
