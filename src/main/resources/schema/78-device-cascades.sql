-- A device is its Resources row: the tables that hold a device's rows refer to it (or to the
-- table between) with ON DELETE CASCADE, so that deleting the Resources row
-- (NCMResourceAction REMOVE, the topology's delete) deletes every row of the device. The keys are
-- checked when the transaction commits, so the rows of a device may be written in any order.
-- (CiscoSwitch is left out: it is the switch personality's dominant table, from which AddResource
-- hands the new id to the device's other tables.)
DO $$
DECLARE t TEXT;
BEGIN
    FOREACH t IN ARRAY ARRAY['AlarmStateHolder', 'IPInterface', 'IPInterfaceNetwork', 'IPNetwork',
        'ManagedStateHolder', 'NCMBackupStateHolder', 'NCMBulkExecutionStatus', 'NCMBulkPCIReviewStatus',
        'NCMCMRuleResourceMap', 'NCMCredentialValidity', 'NCMCredentialValue', 'NCMDeviceEOL', 'NCMDeviceNotEOL',
        'NCMFdbTable', 'NCMOperationAudit', 'NCMOperationStateHolder', 'NCMPCIReviewStateHolder', 'NCMPolicyResourceMap',
        'NCMPPMHandling', 'NCMResource', 'NCMResourceCompStatus', 'NCMResourceConfigFile', 'NCMResourceCustomColumn',
        'NCMResourceDraft', 'NCMResourceInterfaceInfo', 'NCMResourcePolicyMap', 'NCMResourceRuleStatus',
        'NCMResourcesConfConflict', 'NCMResourcesInfo', 'NCMResourcesMIBInfo', 'NCMResourcesOperation',
        'NCMResourcesProtocol', 'NCMResourceSSHKeyMapping', 'NCMResourceStateHolder', 'NCMResourceToServerNATIP',
        'NCMSnmpInterface', 'NCMSwitchPortSummary', 'NCMSwitchPortVlan', 'NCMSyslogTrackingState', 'NEComponent',
        'NEDetails', 'NEInterfaceDetails', 'NENetwork', 'Network', 'NetworkElement', 'ResourceConnection',
        'ResourceContainee', 'ResourceContainer', 'VulnerableDevices']
    LOOP
        EXECUTE format('ALTER TABLE %I ADD CONSTRAINT %I FOREIGN KEY (resourceid) REFERENCES Resources (resourceid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED',
            lower(t), lower(t) || '_resources_fk');
    END LOOP;
END $$;

-- An interface belongs to its device (NEComponent.NETWORKELEMENTID); this key is named to come
-- after the interface's own one, by which the interface's tables join. A device is in its network
-- (NEContext).
ALTER TABLE NEComponent ADD CONSTRAINT necomponent_resources_ne_fk
    FOREIGN KEY (networkelementid) REFERENCES Resources (resourceid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NEContext ADD CONSTRAINT necontext_resources_fk
    FOREIGN KEY (networkelementid) REFERENCES Resources (resourceid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NEInterface ADD CONSTRAINT neinterface_necomponent_fk
    FOREIGN KEY (resourceid) REFERENCES NEComponent (resourceid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;

-- The device's credential values, compliance results and configuration versions.
ALTER TABLE NCMCredentialStaticValue ADD CONSTRAINT ncmcredentialstaticvalue_value_fk
    FOREIGN KEY (credentialid) REFERENCES NCMCredentialValue (credentialid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMCredentialProfileValue ADD CONSTRAINT ncmcredentialprofilevalue_value_fk
    FOREIGN KEY (credentialid) REFERENCES NCMCredentialValue (credentialid) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMResourceRGroupMap ADD CONSTRAINT ncmresourcergroupmap_policymap_fk
    FOREIGN KEY (resource_policy_id) REFERENCES NCMResourcePolicyMap (resource_policy_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMResourceRuleMap ADD CONSTRAINT ncmresourcerulemap_rgroupmap_fk
    FOREIGN KEY (resource_rulegroup_id) REFERENCES NCMResourceRGroupMap (resource_rulegroup_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMConfigFileVersion ADD CONSTRAINT ncmconfigfileversion_file_fk
    FOREIGN KEY (file_id) REFERENCES NCMConfigFile (file_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMConfigFileVersion ADD CONSTRAINT ncmconfigfileversion_version_fk
    FOREIGN KEY (version_id) REFERENCES NCMVersion (version_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMConfigFileMaxVersion ADD CONSTRAINT ncmconfigfilemaxversion_file_fk
    FOREIGN KEY (file_id) REFERENCES NCMConfigFile (file_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMConfigFileBaselineVersion ADD CONSTRAINT ncmconfigfilebaselineversion_file_fk
    FOREIGN KEY (file_id) REFERENCES NCMConfigFile (file_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMConfigFileVersionLabel ADD CONSTRAINT ncmconfigfileversionlabel_version_fk
    FOREIGN KEY (version_id) REFERENCES NCMVersion (version_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMVersion_CURRENT ADD CONSTRAINT ncmversion_current_version_fk
    FOREIGN KEY (version_id) REFERENCES NCMVersion (version_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;
ALTER TABLE NCMVersion_LABEL ADD CONSTRAINT ncmversion_label_version_fk
    FOREIGN KEY (version_id) REFERENCES NCMVersion (version_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED;

-- The status of a device as its page shows it (NCMClientUtil.getNCMData joins both): each
-- state of the device, and each operation type the code stores with each outcome; a device that
-- has run no operation yet stands at None/SUCCESS.
ALTER TABLE NCMOperationStateHolder ALTER COLUMN operationtype SET DEFAULT 'None';
-- A device that AddResource adds is a real one (the users' device criteria ask for SIMULATED false).
ALTER TABLE Resources ALTER COLUMN simulated SET DEFAULT false;

INSERT INTO NCMClientResourceStatus (status) VALUES ('READY'), ('NOTREADY'), ('DISABLED');

INSERT INTO NCMClientOperationStatus (operationtype, operationstatus, displayname, imageicon)
    SELECT t, s, regexp_replace(t, '([a-z])([A-Z])', '\1 \2', 'g') || ' ' || d, 'images/ncm/' || lower(s) || '.png'
    FROM (VALUES ('Backup'), ('Upload'), ('CopyRunningToStartup'), ('ComplianceCheck'), ('SwitchPortMapperExecution'),
        ('ScriptExecution'), ('PasswordRetrieveFromPMP')) AS o (t),
        (VALUES ('INPROGRESS', 'in progress'), ('SUCCESS', 'succeeded'), ('FAILURE', 'failed'), ('INTERRUPTED', 'interrupted')) AS v (s, d);
INSERT INTO NCMClientOperationStatus (operationtype, operationstatus, displayname, imageicon)
    VALUES ('None', 'SUCCESS', 'No operation yet', 'images/ncm/none.png');
