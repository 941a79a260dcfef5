-- Execution groups of device operations, looked up by name when a device template is imported
-- (DeviceTemplateMgr.getExecutionGroupId); every imported personality joins the generic show
-- command group.
CREATE TABLE IF NOT EXISTS NCMExecutionGroup (
    executiongroupid BIGSERIAL PRIMARY KEY,
    executiongroupname TEXT NOT NULL UNIQUE
);

INSERT INTO NCMExecutionGroup (executiongroupname) VALUES ('Generic_Show_Command_Execution')
    ON CONFLICT (executiongroupname) DO NOTHING;
