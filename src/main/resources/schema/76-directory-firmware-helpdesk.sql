-- Directory users, help desk and firmware vulnerability data.

-- The sign-in method that the LDAP import switches to (ImportUsersUtil.setAuthType / isAuthEnabled).
INSERT INTO NCM_Configuration (CONFKEY, CONFVALUE) VALUES ('AUTHENTICATOR', 'Authenticator');

-- The daily firmware vulnerability data update at 00:00 (its time is set through the API call
-- setFirmwareVulnerabilityPeriodicUpdateTime, which reads the next run from Task_Input).
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('NCMFirmwareVulnerabilityUpdate', 'com.adventnet.ncm.util.NCMFVSyncScheduleTask');
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('NCMFirmwareVulnerabilitydetails');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME)
    SELECT SCHEDULE_ID, 'daily', 0, 'minutes' FROM Schedule WHERE SCHEDULE_NAME = 'NCMFirmwareVulnerabilitydetails';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID)
    SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s, TaskEngine_Task t
    WHERE s.SCHEDULE_NAME = 'NCMFirmwareVulnerabilitydetails' AND t.TASK_NAME = 'NCMFirmwareVulnerabilityUpdate';
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME)
    SELECT SCHEDULE_ID, TASK_ID, CURRENT_DATE + 1 FROM Scheduled_Task
    WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'NCMFirmwareVulnerabilitydetails');

-- Help desk ticket settings (NCMSDPUtil.set/getSDPTicketSettings update and read these rows).
INSERT INTO NCMUserInput (propertyname, propertyvalue) VALUES ('Approval_Ticket', 'false'), ('Backup_Alert', 'false');
