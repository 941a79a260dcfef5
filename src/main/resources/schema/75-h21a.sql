-- The work flow run when a new configuration version is stored (VersionUtils.checkInNewVersion):
-- the change management rules of the device and its compliance check.
INSERT INTO WorkFlow (WORKFLOW_NAME, WORKFLOW_TYPE) VALUES ('ChangeManagementWF', 'ChangeManagement');

INSERT INTO Task_Conf (WORKFLOW_NAME, TASK_ORDER, CLASS_NAME)
    VALUES ('ChangeManagementWF', 1, 'com.adventnet.ncm.devicemgmt.changemgmt.ChangeManagementTask');

-- The mail settings of the alerts, updated with the mail server by the mail settings screen.
INSERT INTO ACMailConfig (server, port) VALUES ('127.0.0.1', 25);

-- The sender of the product's mails, set by the mail settings screen.
INSERT INTO NCMClientProps (propertyname, propertyvalue) VALUES ('FROM_MAIL_ADDRESS', NULL) ON CONFLICT DO NOTHING;
