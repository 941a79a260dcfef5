-- Rows the start reads: the syslog collectors (SysLogCollector picks SysLogServer-1 when
-- check.ncm.standalone is true, else SysLogServer-2; the start writes ncm.syslog.port into PORT),
-- the stored and the temporary addresses and start/stop choices of the syslog, TFTP and SCP servers
-- (all addresses, started), the log level, the thread count of parallel operations and the firmware-vulnerability
-- import state.
INSERT INTO SyslogCollectors (syslogservername, port, status) VALUES
    ('SysLogServer-1', 514, 'ENABLED'), ('SysLogServer-2', 514, 'ENABLED');

INSERT INTO NCMUserInput (propertyname, propertyvalue) VALUES
    ('syslog_server_status', 'startsyslog'), ('syslog_server_detail', 'allip'), ('syslog_server_address', '127.0.0.1'),
    ('tftp_server_status', 'starttftp'), ('tftp_server_detail', 'allip'), ('tftp_server_address', '127.0.0.1'),
    ('scp_server_status', 'startscp'), ('scp_server_detail', 'allip'), ('scp_server_address', '127.0.0.1'),
    ('LogLevel', 'INFO');

INSERT INTO NCMTftpScpSyslogIpAddress (propertyname, propertyvalue) VALUES
    ('product_startup_type', 'coldstart'),
    ('syslog_server_detail', 'allip'), ('syslog_server_address', '127.0.0.1'),
    ('tftp_server_detail', 'allip'), ('tftp_server_address', '127.0.0.1'),
    ('scp_server_detail', 'allip'), ('scp_server_address', '127.0.0.1');

INSERT INTO ServiceProperties (value) VALUES ('5');

INSERT INTO NCMFirmwareVulnerabilitiesDetails (file_version, schema_version, status, lastupdatedtime) VALUES (0, 0, NULL, 0);

-- Views whose configuration row the code reads by name.
INSERT INTO ViewConfiguration (viewname, title) VALUES
    ('NCMContainer', 'NCMContainer'), ('NCMSupportView', 'NCMSupportView'), ('NCMMainTab', 'NCMMainTab');
