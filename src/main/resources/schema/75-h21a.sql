-- The work flow run when a new configuration version is stored (VersionUtils.checkInNewVersion):
-- the change management rules of the device and its compliance check.
INSERT INTO WorkFlow (WORKFLOW_NAME, WORKFLOW_TYPE) VALUES ('ChangeManagementWF', 'ChangeManagement');

INSERT INTO Task_Conf (WORKFLOW_NAME, TASK_ORDER, CLASS_NAME)
    VALUES ('ChangeManagementWF', 1, 'com.adventnet.ncm.devicemgmt.changemgmt.ChangeManagementTask');
