-- Schedules, scheduled tasks and work flows, read and written by the scheduler and work engine
-- stand-ins (com.adventnet.taskengine, com.adventnet.workengine) and by the schedule screens.
-- A schedule is a Periodic row (start, period, unit; period 0 runs once), a Calendar row (time of
-- day and the weekday, date and month it must match) or a Composite union of two schedules.
-- ADMIN_STATUS 3 is enabled, 4 disabled.

CREATE TABLE Schedule (
    SCHEDULE_ID BIGSERIAL PRIMARY KEY,
    SCHEDULE_NAME VARCHAR(250) NOT NULL UNIQUE
);

CREATE TABLE Periodic (
    SCHEDULE_ID BIGINT PRIMARY KEY REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    START_DATE TIMESTAMP NOT NULL,
    END_DATE TIMESTAMP,
    TIME_PERIOD BIGINT NOT NULL,
    UNIT_OF_TIME VARCHAR(20) NOT NULL
);

CREATE TABLE Calendar (
    SCHEDULE_ID BIGINT PRIMARY KEY REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    REPEAT_FREQUENCY VARCHAR(20),
    TIME_OF_DAY BIGINT NOT NULL,
    UNIT_OF_TIME VARCHAR(20) NOT NULL,
    DAY_OF_WEEK INTEGER,
    DATE_OF_MONTH INTEGER,
    MONTH_OF_YEAR INTEGER
);

CREATE TABLE Composite (
    SCHEDULE_ID BIGINT PRIMARY KEY REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    SUB_SCHEDULE_ID1 BIGINT NOT NULL REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    OPERATOR VARCHAR(20) NOT NULL,
    SUB_SCHEDULE_ID2 BIGINT NOT NULL REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE
);

-- A task is a class of com.adventnet.taskengine.Task, or, with no class, the work flow of its name.
CREATE TABLE TaskEngine_Task (
    TASK_ID BIGSERIAL PRIMARY KEY,
    TASK_NAME VARCHAR(250) NOT NULL UNIQUE,
    CLASS_NAME VARCHAR(250)
);

CREATE TABLE Task_Input (
    INSTANCE_ID BIGSERIAL PRIMARY KEY,
    SCHEDULE_ID BIGINT REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    TASK_ID BIGINT REFERENCES TaskEngine_Task (TASK_ID) ON DELETE CASCADE,
    SCHEDULE_TIME TIMESTAMP
);

CREATE TABLE Default_Task_Input (
    INSTANCE_ID BIGINT NOT NULL REFERENCES Task_Input (INSTANCE_ID) ON DELETE CASCADE,
    VARIABLE_NAME VARCHAR(100) NOT NULL,
    VARIABLE_TYPE VARCHAR(50),
    VARIABLE_VALUE VARCHAR(1000),
    PRIMARY KEY (INSTANCE_ID, VARIABLE_NAME)
);

CREATE TABLE Scheduled_Task (
    SCHEDULE_ID BIGINT NOT NULL REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    TASK_ID BIGINT NOT NULL REFERENCES TaskEngine_Task (TASK_ID) ON DELETE CASCADE,
    ADMIN_STATUS INTEGER NOT NULL DEFAULT 3,
    TRANSACTION_TIME INTEGER,
    SKIP_MISSED_SCHEDULE BOOLEAN,
    SCHEDULE_MODE INTEGER,
    AUDIT_FLAG BOOLEAN NOT NULL DEFAULT FALSE,
    PRIMARY KEY (SCHEDULE_ID, TASK_ID)
);

CREATE TABLE Schedule_Audit (
    AUDIT_ID BIGSERIAL PRIMARY KEY,
    SCHEDULE_ID BIGINT REFERENCES Schedule (SCHEDULE_ID) ON DELETE CASCADE,
    TASK_ID BIGINT,
    SCHEDULE_TIME TIMESTAMP,
    SCHEDULE_FINISH_TIME TIMESTAMP,
    STATUS VARCHAR(20)
);

-- Mails sent by the "PollingEMailTask" work flow.
CREATE TABLE Email_Task_Input (
    INPUT_ID BIGSERIAL PRIMARY KEY,
    FROM_ADDRESS VARCHAR(250),
    SUBJECT VARCHAR(500),
    MESSAGE TEXT
);

CREATE TABLE To_Address (
    INPUT_ID BIGINT NOT NULL REFERENCES Email_Task_Input (INPUT_ID) ON DELETE CASCADE,
    TO_ADDRESS VARCHAR(250) NOT NULL,
    PRIMARY KEY (INPUT_ID, TO_ADDRESS)
);

CREATE TABLE Attachment_Input (
    INPUT_ID BIGINT NOT NULL REFERENCES Email_Task_Input (INPUT_ID) ON DELETE CASCADE,
    FILE_PATH VARCHAR(1000) NOT NULL,
    PRIMARY KEY (INPUT_ID, FILE_PATH)
);

-- Work flows: their tasks run in TASK_ORDER, each with its constants (Default_Task_Conf rows, and
-- NCMCommandMapping rows of the same TASK_TEMPLATE_ID).
CREATE TABLE WorkFlow (
    WORKFLOW_NAME VARCHAR(100) PRIMARY KEY,
    WORKFLOW_TYPE VARCHAR(100)
);

-- A work flow with rows here runs only for a message whose template variables have these values.
CREATE TABLE WorkFlow_Variable (
    WORKFLOW_NAME VARCHAR(100) NOT NULL REFERENCES WorkFlow (WORKFLOW_NAME) ON DELETE CASCADE,
    VARIABLE_NAME VARCHAR(100) NOT NULL,
    VARIABLE_VALUE VARCHAR(250),
    PRIMARY KEY (WORKFLOW_NAME, VARIABLE_NAME)
);

CREATE TABLE Task_Conf (
    TASK_TEMPLATE_ID BIGSERIAL PRIMARY KEY,
    WORKFLOW_NAME VARCHAR(100) NOT NULL REFERENCES WorkFlow (WORKFLOW_NAME) ON DELETE CASCADE,
    TASK_ORDER INTEGER NOT NULL,
    CLASS_NAME VARCHAR(250) NOT NULL
);

CREATE TABLE Default_Task_Conf (
    TASK_TEMPLATE_ID BIGINT NOT NULL REFERENCES Task_Conf (TASK_TEMPLATE_ID) ON DELETE CASCADE,
    CONSTANT_NAME VARCHAR(100) NOT NULL,
    CONSTANT_VALUE VARCHAR(1000),
    PRIMARY KEY (TASK_TEMPLATE_ID, CONSTANT_NAME)
);

-- The work flows the code names, with the task class each runs.
INSERT INTO WorkFlow (WORKFLOW_NAME, WORKFLOW_TYPE) VALUES
    ('DevicePoller', 'Schedule'),
    ('SwitchPortWF', 'Schedule'),
    ('ScheduleCustomTemplateWF', 'Schedule'),
    ('DeviceDiscoveryWF', 'Schedule'),
    ('ScheduleDownloadWF', 'Schedule'),
    ('ReportGenerator', 'Schedule'),
    ('ADSyncWorkFlow', 'Schedule'),
    ('DevicePollerBackup', 'Operation'),
    ('NCMOperationExecution', 'Operation'),
    ('ConfigurationExecutionWF', 'ConfigurationExecution'),
    ('ConfigAutomationWF', 'Schedule'),
    ('PollingEMailTask', 'Mail');

INSERT INTO Task_Conf (WORKFLOW_NAME, TASK_ORDER, CLASS_NAME) VALUES
    ('DevicePoller', 1, 'com.adventnet.ncm.devicemgmt.polling.task.GenericScheduleTask'),
    ('SwitchPortWF', 1, 'com.adventnet.ncm.devicemgmt.polling.task.GenericScheduleTask'),
    ('ScheduleCustomTemplateWF', 1, 'com.adventnet.ncm.devicemgmt.polling.task.GenericScheduleTask'),
    ('DeviceDiscoveryWF', 1, 'com.adventnet.ncm.devicemgmt.polling.task.ScheduleDeviceDiscovery'),
    ('ScheduleDownloadWF', 1, 'com.adventnet.ncm.devicemgmt.schedule.task.ScheduleDownloadTask'),
    ('ReportGenerator', 1, 'com.adventnet.ncm.reporting.task.ReportGeneratorTask'),
    ('ADSyncWorkFlow', 1, 'com.adventnet.ncm.importusers.ADGroupsSyncTask'),
    ('DevicePollerBackup', 1, 'com.adventnet.ncm.devicemgmt.polling.task.DevicePollerBackupTask'),
    ('NCMOperationExecution', 1, 'com.adventnet.ncm.devicemgmt.task.ConfigExecutionTask'),
    ('ConfigurationExecutionWF', 1, 'com.adventnet.ncm.devicemgmt.task.DownloadConfigTask'),
    ('ConfigAutomationWF', 1, 'com.adventnet.ncm.devicemgmt.task.ConfigAutomationTask'),
    ('PollingEMailTask', 1, 'com.adventnet.workengine.task.EmailTask');

-- The disaster recovery tasks (configuration export and database backup), disabled until set.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
    ('ExportConfigurationWF', 'com.adventnet.ncm.devicemgmt.task.DisasterRecoveryTask'),
    ('DatabaseBackupWF', 'com.adventnet.ncm.devicemgmt.task.DisasterRecoveryTask');

INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('ExportConfiguration_Schedule'), ('DatabaseBackup_Schedule');

INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME)
    SELECT SCHEDULE_ID, 'daily', 0, 'minutes' FROM Schedule
    WHERE SCHEDULE_NAME IN ('ExportConfiguration_Schedule', 'DatabaseBackup_Schedule');

INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS)
    SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t
    WHERE (s.SCHEDULE_NAME, t.TASK_NAME) IN (('ExportConfiguration_Schedule', 'ExportConfigurationWF'),
                                             ('DatabaseBackup_Schedule', 'DatabaseBackupWF'));

INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID)
    SELECT SCHEDULE_ID, TASK_ID FROM Scheduled_Task;

INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE)
    SELECT i.INSTANCE_ID, v.NAME, v.VALUE FROM Task_Input i
    JOIN TaskEngine_Task t ON t.TASK_ID = i.TASK_ID
    JOIN (VALUES ('ExportConfigurationWF', 'OPERATION_TYPE', 'CONFIG_EXPORT'),
                 ('ExportConfigurationWF', 'CONFIG_STORAGE', 'default'),
                 ('ExportConfigurationWF', 'EMAIL_ONLY_ON_FAILURE', 'true'),
                 ('ExportConfigurationWF', 'ASSOCIATED_DG', 'All Devices Group'),
                 ('DatabaseBackupWF', 'OPERATION_TYPE', 'DB_BACKUP'),
                 ('DatabaseBackupWF', 'DATABASE_STORAGE', 'default'),
                 ('DatabaseBackupWF', 'EMAIL_ONLY_ON_FAILURE', 'true'),
                 ('DatabaseBackupWF', 'MAINTAIN_BACKUP_ENABLED', 'false'),
                 ('DatabaseBackupWF', 'MAINTAIN_BACKUP_SIZE', '5')) AS v (TASK, NAME, VALUE)
    ON v.TASK = t.TASK_NAME;
