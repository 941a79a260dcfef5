-- The work flow run when a new configuration version is stored (VersionUtils.checkInNewVersion):
-- the change management rules of the device and its compliance check.
INSERT INTO WorkFlow (WORKFLOW_NAME, WORKFLOW_TYPE) VALUES ('ChangeManagementWF', 'ChangeManagement');

INSERT INTO Task_Conf (WORKFLOW_NAME, TASK_ORDER, CLASS_NAME)
    VALUES ('ChangeManagementWF', 1, 'com.adventnet.ncm.devicemgmt.changemgmt.ChangeManagementTask');

-- The product's own operation of pulling device passwords from the password manager, with its time limit (ms).
INSERT INTO NCMOperation (operationtype, operationname)
    SELECT 'PasswordRetrieveFromPMP', 'PasswordRetrieveFromPMP' WHERE NOT EXISTS (SELECT 1 FROM NCMOperation WHERE operationname = 'PasswordRetrieveFromPMP');
INSERT INTO NCMOperationTimeout (operationid, timeout)
    SELECT operationid, 60000 FROM NCMOperation WHERE operationname = 'PasswordRetrieveFromPMP'
    AND NOT EXISTS (SELECT 1 FROM NCMOperationTimeout t WHERE t.operationid = NCMOperation.operationid);

-- The work flow run where a device's credential validity or managed state is written
-- (DeviceMgmtUtils.updateResourceState, that row as INPUTDO): the device's READY, NOTREADY or DISABLED.
INSERT INTO WorkFlow (WORKFLOW_NAME, WORKFLOW_TYPE) VALUES ('NCMResourceStateHandler', 'ResourceStateHandling');
INSERT INTO Task_Conf (WORKFLOW_NAME, TASK_ORDER, CLASS_NAME)
    VALUES ('NCMResourceStateHandler', 1, 'com.adventnet.ncm.devicemgmt.task.ResourceStateHandlerTask');
