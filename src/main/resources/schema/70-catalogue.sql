-- Catalogue rows the code reads by name or id and no screen writes.

-- Change management: the actions a rule may run (ChangeMgmtViewController.getAvailableActions),
-- the configuration a rule watches (ChangeManagementTask matches the file type, Startup or
-- Running, in DISPLAY_NAME; ChangeMgmtTransformer shows ids 1-3) and the kind of change
-- (DISPLAY_NAME holds "Authorized" for change type 0, "Unauthorized" for change type 1).
INSERT INTO NCMCMAvaActions (action_id, action_name) VALUES
    (1, 'SEND_EMAIL'), (2, 'SEND_TRAP'), (3, 'GENERATE_TICKET'), (4, 'ROLLBACK_CONFIG'), (5, 'SEND_SYSLOGMSG');

INSERT INTO NCMCMAvaConditions (condition_id, condition_name, display_name, display_order) VALUES
    (1, 'Startup configuration changes', 'Startup configuration changes', 1),
    (2, 'Running configuration changes', 'Running configuration changes', 2),
    (3, 'Any configuration changes', 'Startup or Running configuration changes', 3);

INSERT INTO NCMChangeTypeConditions (change_type_id, condition_name, display_name, display_order) VALUES
    (1, 'Any change', 'Authorized or Unauthorized change', 1),
    (2, 'Unauthorized change', 'Unauthorized change', 2),
    (3, 'Authorized change', 'Authorized change', 3);

-- The label that marks a baseline version (AssociateLabelAction, NCMDiffWithBaselineAction).
INSERT INTO NCMLabel (label_name, description) VALUES ('BASELINE', 'Baseline version');

-- Alarm severity that a newly added device starts with (AddResource.getSeverityNodeValue).
INSERT INTO SeverityNode (severityid, severityvalue) VALUES ('Clear', '5');

-- Firmware vulnerability severities by the ids the grid counts (0 unrated to 4 critical).
INSERT INTO NCMFVSeverityDetails (severityid, severityname) VALUES
    (0, 'Unrated'), (1, 'Low'), (2, 'Moderate'), (3, 'Important'), (4, 'Critical');

-- Report types: the customisable report views (NCMViewDC) that the add-schedule form offers
-- (ReportTemplateUtil joins them to ViewConfiguration, whose TITLE names the mailed report).
INSERT INTO NCMViewDC (view_name, device_component_support, time_component_support, view_format) VALUES
    ('HardwareInventoryReport_RTab', true, false, 'Table'),
    ('DeviceModelReport_RTab', true, false, 'Graph'),
    ('OSVersionReport_RTab', true, false, 'Graph'),
    ('ConflictReport_RTab', true, false, 'Graph'),
    ('ConfigChangesReport_RTab', true, true, 'Graph'),
    ('ConfigChangeTrendReport_RTab', true, true, 'Graph'),
    ('ComplianceReport_RTab', true, false, 'Graph'),
    ('DeviceStatusReport_RTab', true, false, 'Table'),
    ('DeviceManagementStatusReport_RTab', true, false, 'Table'),
    ('DeviceEOLReport_RTab', true, false, 'Graph'),
    ('OperationAuditReport_RTab', true, true, 'Table'),
    ('UserAuditReportView_RTab', false, true, 'Table'),
    ('UserAccessReport_RTab', false, false, 'Table'),
    ('UserUploadRequestReport_RTab', false, true, 'Table');

INSERT INTO ViewConfiguration (viewname, title) VALUES
    ('HardwareInventoryReport_RTab', 'Network Inventory Report'),
    ('DeviceModelReport_RTab', 'Device Model Report'),
    ('OSVersionReport_RTab', 'OS Version Report'),
    ('ConflictReport_RTab', 'Startup-Running Conflict Report'),
    ('ConfigChangesReport_RTab', 'Configuration Changes Report'),
    ('ConfigChangeTrendReport_RTab', 'Configuration Change Trend Report'),
    ('ComplianceReport_RTab', 'Compliance Report'),
    ('DeviceStatusReport_RTab', 'Device Backup Status Report'),
    ('DeviceManagementStatusReport_RTab', 'Device Management Status Report'),
    ('DeviceEOLReport_RTab', 'Device EOL Report'),
    ('OperationAuditReport_RTab', 'Operation Audit Report'),
    ('UserAuditReportView_RTab', 'User Audit Report'),
    ('UserAccessReport_RTab', 'User Access Report'),
    ('UserUploadRequestReport_RTab', 'User Upload Request Report'),
    ('SharedProfileView', 'Shared Profile'),
    ('NCMGraphView', 'Startup-Running Conflict'),
    ('DGComplianceReportGraphView', 'Compliance');

-- View parameters the controllers read: the shared-profile form adds a profile, the graph views
-- draw the graph their GRAPH_TYPE names (NCMGraphViewController).
INSERT INTO AdditionalViewParams (viewname, paramname, paramvalue)
    SELECT viewname_no, p.name, p.value FROM ViewConfiguration JOIN (VALUES
        ('SharedProfileView', 'ISADD', 'true'),
        ('NCMGraphView', 'GRAPH_TYPE', 'ConfigurationConflictGraph'),
        ('DGComplianceReportGraphView', 'GRAPH_TYPE', 'DGComplianceGraph')) AS p (view, name, value)
    ON viewname = p.view;
