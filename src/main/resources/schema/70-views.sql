-- Rows of the views in WEB-INF/views.properties that their controllers read by view name:
-- the chart type of each chart view (AdditionalViewParams GRAPH_TYPE of its ViewConfiguration row;
-- DGComplianceReportGraphView's ships in 70-catalogue.sql).
INSERT INTO ViewConfiguration (viewname, title) VALUES
    ('NCMConfigConflictGraphView', 'NCMConfigConflictGraphView'),
    ('NCMConfigChangedDevicesGraphView', 'NCMConfigChangedDevicesGraphView'),
    ('ConfigChangeTrendGraphView', 'ConfigChangeTrendGraphView'),
    ('NCMBackupStatusGraphView', 'NCMBackupStatusGraphView'),
    ('NCMEolNotEOLGraphView', 'NCMEolNotEOLGraphView'),
    ('NCMDeviceModelCountGraphView', 'NCMDeviceModelCountGraphView'),
    ('NCMOSVersionCountGraphView', 'NCMOSVersionCountGraphView'),
    ('ConflictPieGraphReportView', 'ConflictPieGraphReportView'),
    ('DGCompliancePieGraphReportView', 'DGCompliancePieGraphReportView');
INSERT INTO AdditionalViewParams (viewname, paramname, paramvalue)
SELECT v.viewname_no, 'GRAPH_TYPE', g.graph_type FROM ViewConfiguration v JOIN (VALUES
    ('NCMConfigConflictGraphView', 'ConfigurationConflictGraph'),
    ('NCMConfigChangedDevicesGraphView', 'ConfigChangedDevicesGraph'),
    ('ConfigChangeTrendGraphView', 'ConfigChangeTrendGraph'),
    ('NCMBackupStatusGraphView', 'BackupStatusGraph'),
    ('NCMEolNotEOLGraphView', 'EolNotEOLGraph'),
    ('NCMDeviceModelCountGraphView', 'DeviceModelCountGraph'),
    ('NCMOSVersionCountGraphView', 'OSVersionCountGraph'),
    ('ConflictPieGraphReportView', 'ConfigurationConflictGraph'),
    ('DGCompliancePieGraphReportView', 'DGComplianceGraph')) AS g (viewname, graph_type) ON g.viewname = v.viewname;
