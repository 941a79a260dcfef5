-- Schema of the program's own tables, loaded by PersistenceInitializer on an empty database
-- before the other schema/NN-name.sql files (in name order), which define the tables of the
-- stand-ins and are left out here. Names are unquoted, so PostgreSQL folds them to lower case;
-- the persistence layer matches names case-insensitively. The columns are those the code names;
-- a table's own id is a BIGSERIAL primary key where the code reads back the generated value.

-- Stored select queries (QueryUtil): SelectQuery rows with their tables, columns, joins, sort
-- columns and criteria; Criteria.LOGICALREPRESENTATION combines the numbered RelationalCriteria.
CREATE TABLE IF NOT EXISTS SelectQuery (
    queryid BIGSERIAL PRIMARY KEY,
    startindex INTEGER,
    numofobjects INTEGER
);

CREATE TABLE IF NOT EXISTS SelectTable (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    tablealias TEXT NOT NULL,
    tablename TEXT NOT NULL,
    tableindex INTEGER,
    PRIMARY KEY (queryid, tablealias)
);

CREATE TABLE IF NOT EXISTS SelectColumn (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    columnindex INTEGER NOT NULL,
    tablealias TEXT,
    columnname TEXT,
    columnalias TEXT,
    function TEXT,
    PRIMARY KEY (queryid, tablealias, columnindex)
);

CREATE TABLE IF NOT EXISTS JoinTable (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    tablealias TEXT NOT NULL,
    referencedtable TEXT,
    jointype INTEGER,
    PRIMARY KEY (queryid, tablealias)
);

CREATE TABLE IF NOT EXISTS JoinColumns (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    tablealias TEXT NOT NULL,
    basetablecolumn TEXT NOT NULL,
    referencedtablecolumn TEXT
);

CREATE TABLE IF NOT EXISTS SortColumn (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    sortindex INTEGER NOT NULL,
    tablealias TEXT,
    columnname TEXT,
    columnalias TEXT,
    ascending_order BOOLEAN,
    casesensitive BOOLEAN,
    PRIMARY KEY (queryid, sortindex)
);

CREATE TABLE IF NOT EXISTS Criteria (
    criteriaid BIGSERIAL PRIMARY KEY,
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    logicalrepresentation TEXT
);

CREATE TABLE IF NOT EXISTS RelationalCriteria (
    queryid BIGINT NOT NULL REFERENCES SelectQuery (queryid) ON DELETE CASCADE,
    criteriaid BIGINT NOT NULL,
    relationalcriteriaid BIGINT NOT NULL,
    tablealias TEXT,
    columnname TEXT,
    comparator INTEGER,
    value TEXT,
    value_datatype TEXT,
    casesensitive BOOLEAN,
    PRIMARY KEY (queryid, criteriaid, relationalcriteriaid)
);

-- Personalities (PersonalityConfigurationUtil): a dominant table and the tables sharing its key.
CREATE TABLE IF NOT EXISTS PersonalityConfiguration (
    personalityname TEXT PRIMARY KEY,
    dominanttable TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS ConstituentTable (
    personalityname TEXT NOT NULL,
    tablename TEXT NOT NULL,
    tableindex INTEGER,
    PRIMARY KEY (personalityname, tablename)
);

CREATE TABLE IF NOT EXISTS Module (
    moduleid BIGSERIAL PRIMARY KEY,
    modulename TEXT NOT NULL
);

-- Version of the firmware vulnerability data (one row; the 007 and 010 parts name it differently).
CREATE TABLE IF NOT EXISTS NCMFirmwareVulnerabilitiesDetails (
    file_version REAL,
    schema_version REAL,
    status TEXT,
    lastupdatedtime BIGINT
);

CREATE TABLE IF NOT EXISTS NCMFirmVulnDetails (
    file_version REAL,
    schema_version REAL,
    status TEXT,
    lastupdatedtime BIGINT
);

-- IP address management: a resource row and its IP row (the code sets IPResources columns 7 and
-- 8 by position: DNSNAME and LASTUPDATETIME).
CREATE TABLE IF NOT EXISTS OpUtilsResources (
    resourceid BIGSERIAL PRIMARY KEY,
    resourcename TEXT
);

CREATE TABLE IF NOT EXISTS IPResources (
    resourceid BIGINT PRIMARY KEY,
    ipaddress TEXT,
    addrinlong BIGINT,
    status INTEGER,
    reserved_status INTEGER,
    dns_lookup_status INTEGER,
    dnsname TEXT,
    lastupdatetime TIMESTAMP,
    logged_on_user TEXT
);

-- Tables of the program

CREATE TABLE IF NOT EXISTS AAARadiusConfig (
    server_name TEXT,
    server_port INTEGER,
    server_protocol TEXT,
    retries INTEGER,
    server_secret TEXT
);

CREATE TABLE IF NOT EXISTS ACColumnConfiguration (
    configname BIGINT,
    columnindex INTEGER,
    columnalias TEXT,
    displayname TEXT,
    static_text TEXT,
    searchenabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS ACColumnConfigurationList (
    name_no BIGSERIAL PRIMARY KEY,
    name TEXT
);

CREATE TABLE IF NOT EXISTS ACMailConfig (
    server TEXT,
    port INTEGER,
    fromaddress TEXT,
    toaddress TEXT,
    username TEXT,
    password TEXT
);

CREATE TABLE IF NOT EXISTS ACTabChildConfig (
    viewname BIGINT,
    childviewname BIGINT,
    childindex INTEGER
);

CREATE TABLE IF NOT EXISTS ACTableViewConfig (
    name BIGINT,
    columnconfiglist BIGINT,
    cvname BIGINT,
    enablerowselection TEXT,
    navigationconfig BIGINT,
    empty_table_message TEXT
);

CREATE TABLE IF NOT EXISTS ActiveDirectoryInfo (
    ad_id BIGINT,
    servername TEXT,
    username TEXT,
    password TEXT,
    isssl BOOLEAN,
    secondaryservername TEXT,
    defaultdomain TEXT
);

CREATE TABLE IF NOT EXISTS AdditionalViewParams (
    viewname BIGINT,
    paramname TEXT,
    paramvalue TEXT
);

CREATE TABLE IF NOT EXISTS AddnlReportParams (
    valuecolumn TEXT,
    keycolumn TEXT,
    id BIGINT
);

-- Read by column position: user name 2, domain name 4, domain controller 5.
CREATE TABLE IF NOT EXISTS ADDomain (
    id BIGSERIAL PRIMARY KEY,
    username TEXT,
    password TEXT,
    domainname TEXT,
    domaincontroller TEXT
);

CREATE TABLE IF NOT EXISTS AlarmStateHolder (
    alarmstatus TEXT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS APIKey (
    apikeyid BIGSERIAL PRIMARY KEY,
    apikey TEXT,
    status INTEGER,
    expireson BIGINT,
    creationtime BIGINT
);

CREATE TABLE IF NOT EXISTS APIKeytoUserMap (
    apikeyid BIGINT,
    username TEXT,
    user_id BIGINT,
    PRIMARY KEY (apikeyid)
);

CREATE TABLE IF NOT EXISTS CC_Address (
    input_id BIGINT,
    cc_address TEXT
);

CREATE TABLE IF NOT EXISTS CiscoRouter (
    cpurevision TEXT,
    dramsize TEXT,
    nvramsize TEXT,
    flashsize TEXT,
    configregister TEXT
);

-- A switch's own row; the switch personality's dominant table, so a switch built from it takes
-- its resource id here, from the sequence of Resources (looked up when a row is added).
CREATE TABLE IF NOT EXISTS CiscoSwitch (
    resourceid BIGINT DEFAULT nextval('resources_resourceid_seq'::text),
    dramsize TEXT,
    nvramsize TEXT,
    flashsize TEXT,
    configregister TEXT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS CLICommand (
    recordid TEXT,
    command TEXT
);

CREATE TABLE IF NOT EXISTS CLIInputRecord (
    recordid TEXT,
    inputsourcetype INTEGER,
    messagesuffix TEXT,
    parsercommandname TEXT
);

CREATE TABLE IF NOT EXISTS CLIInteractionSpec (
    interactionid BIGINT,
    interactionverb INTEGER,
    requesttimeout TEXT,
    prompt TEXT,
    commandecho BOOLEAN,
    promptecho BOOLEAN,
    responseparserid BIGINT,
    promptactionid BIGINT
);

CREATE TABLE IF NOT EXISTS CLIResponseParser (
    parserfilename TEXT,
    parsertype TEXT,
    parserrulename TEXT,
    responseparserid BIGINT
);

CREATE TABLE IF NOT EXISTS CLITransportParameters (
    propertyname TEXT,
    propertyvalue TEXT,
    transportparamsid TEXT
);

CREATE TABLE IF NOT EXISTS ColumnConversion (
    conversionid BIGINT,
    mappedtable TEXT,
    nullcheck BOOLEAN,
    nullvalue TEXT,
    columnname TEXT,
    mappedcolumn TEXT
);

CREATE TABLE IF NOT EXISTS ColumnDetails (
    column_name TEXT,
    display_name TEXT,
    table_id BIGINT,
    data_type TEXT,
    column_desc TEXT,
    max_size INTEGER,
    default_value TEXT
);

CREATE TABLE IF NOT EXISTS ConnectionSpec (
    connectionid TEXT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS Conversion (
    conversionid BIGINT,
    personalityname TEXT
);

CREATE TABLE IF NOT EXISTS ConversionList (
    conversionid BIGINT,
    classname TEXT,
    conversionsequence TEXT,
    conversiontype TEXT
);

CREATE TABLE IF NOT EXISTS CustDeviceSysOID (
    sysoid TEXT,
    model TEXT,
    series TEXT,
    devicetemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS CustExcludeCriteria (
    criteria_id BIGSERIAL PRIMARY KEY,
    personalityid BIGINT,
    criteria TEXT
);

CREATE TABLE IF NOT EXISTS CustomViewConfiguration (
    cvid BIGSERIAL PRIMARY KEY,
    queryid BIGINT,
    cvname TEXT
);

CREATE TABLE IF NOT EXISTS DataRetrievalConnectionSpec (
    connectionid TEXT
);

CREATE TABLE IF NOT EXISTS DeviceRESTOperation (
    operationid BIGSERIAL PRIMARY KEY,
    name TEXT,
    templateid BIGINT,
    api_url TEXT,
    request_type TEXT,
    operation_type TEXT,
    template_contents TEXT,
    actions TEXT,
    favourite BOOLEAN,
    createdby TEXT,
    last_modified_time BIGINT
);

CREATE TABLE IF NOT EXISTS DeviceRESTTemplate (
    templateid BIGSERIAL PRIMARY KEY,
    name TEXT,
    displayname TEXT,
    description TEXT,
    vendor TEXT,
    base_os_version TEXT,
    base_url_format TEXT,
    params TEXT
);

CREATE TABLE IF NOT EXISTS DHCPScopes (
    scopename TEXT,
    scopecomments TEXT,
    dhcpscopeid BIGINT
);

CREATE TABLE IF NOT EXISTS DHCPServers (
    serveraddress TEXT
);

CREATE TABLE IF NOT EXISTS DiscoveredDomains (
    did BIGSERIAL PRIMARY KEY,
    name TEXT,
    path TEXT,
    type BIGINT
);

CREATE TABLE IF NOT EXISTS FIRMWAREVULNERABILITYCVECOMMENTVALUES (
    vulid BIGINT,
    comment TEXT
);

CREATE TABLE IF NOT EXISTS Foo (
    bar TEXT,
    pass TEXT
);

CREATE TABLE IF NOT EXISTS IntegerCategorySet (
    description TEXT,
    intval INTEGER,
    setname TEXT,
    color TEXT
);

CREATE TABLE IF NOT EXISTS InteractionSpec (
    interactionid TEXT,
    protocol TEXT,
    timeout INTEGER
);

CREATE TABLE IF NOT EXISTS Inventory (
    netid BIGINT,
    type TEXT,
    count INTEGER,
    base_type TEXT
);

CREATE TABLE IF NOT EXISTS IPAddressManagerAlerts (
    addrinlong TEXT,
    lastchangetime BIGINT,
    description_i18nargs TEXT,
    status INTEGER,
    dnsname TEXT,
    type INTEGER,
    description_i18nkey TEXT
);

CREATE TABLE IF NOT EXISTS IPAMSummary (
    netid BIGINT,
    reserved INTEGER,
    total INTEGER,
    part_ad TEXT,
    part_non_ad TEXT
);

CREATE TABLE IF NOT EXISTS IPInterface (
    subnetmaskid BIGINT,
    dnsname TEXT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS IPInterfaceNetwork (
    networkid BIGINT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS IPNetwork (
    subnetmaskid BIGINT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS IPParameters (
    remotehost TEXT,
    remoteport INTEGER,
    transportparamsid TEXT REFERENCES ConnectionSpec (connectionid) ON DELETE CASCADE,
    subnetmask TEXT
);

CREATE TABLE IF NOT EXISTS IPResourcesExt (
    ad_id BIGINT,
    resourceid BIGINT,
    osid BIGINT
);

CREATE TABLE IF NOT EXISTS IPv4Address (
    addressid BIGSERIAL PRIMARY KEY,
    address TEXT
);

CREATE TABLE IF NOT EXISTS LinuxDHCPServer (
    linuxdhcpserver_id BIGSERIAL PRIMARY KEY,
    username TEXT,
    password TEXT,
    serveraddress TEXT,
    addrinlong TEXT,
    port_number INTEGER,
    last_updated_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS Mail_Server (
    server_name TEXT,
    port INTEGER,
    user_name TEXT,
    password TEXT,
    name TEXT
);

CREATE TABLE IF NOT EXISTS ManagedStateHolder (
    managed BOOLEAN DEFAULT true,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCM_ADGroupSyncDetails (
    adspath TEXT
);

CREATE TABLE IF NOT EXISTS NCM_ADSyncDetails (
    userid BIGINT,
    userimporttype TEXT
);

CREATE TABLE IF NOT EXISTS NCM_Configuration (
    confvalue TEXT,
    userid BIGINT,
    confkey TEXT,
    PRIMARY KEY (confkey)
);

CREATE TABLE IF NOT EXISTS NCM_LDAPUsers (
    dn TEXT,
    userid BIGINT,
    ldap_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCM_TaskAudit (
    schedulename TEXT,
    createdby TEXT,
    schedule_start_time BIGINT,
    schedule_finish_time BIGINT,
    status TEXT
);

CREATE TABLE IF NOT EXISTS NCM_UserAudit (
    auditid BIGSERIAL PRIMARY KEY,
    lastaccessedtime TIMESTAMP,
    name TEXT,
    operatedby TEXT,
    username TEXT,
    ipaddress TEXT,
    operationtype TEXT,
    reason TEXT
);

CREATE TABLE IF NOT EXISTS NCM_UserGroup (
    usergroupid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMApprovalDevicesRQ (
    request_id BIGINT,
    query_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMApprovalRequest (
    request_id BIGSERIAL PRIMARY KEY,
    login_id BIGINT,
    annotation TEXT,
    created_time TIMESTAMP,
    request_type TEXT,
    label_name TEXT
);

CREATE TABLE IF NOT EXISTS NCMApprovalRequestAudit (
    audit_id BIGSERIAL PRIMARY KEY,
    requested_user TEXT,
    request_annotation TEXT,
    approval_annotation TEXT,
    created_time TIMESTAMP,
    approved_time TIMESTAMP,
    status TEXT,
    approved_user TEXT,
    request_type TEXT,
    request_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMApprovalUsers (
    operator_login_id BIGINT,
    approver_login_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMBackupStateHolder (
    resourceid BIGINT,
    backup_status TEXT,
    timestamp TIMESTAMP,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMBulkExecution (
    execution_id BIGSERIAL PRIMARY KEY,
    status TEXT,
    end_time TIMESTAMP,
    start_time TIMESTAMP,
    login_name TEXT,
    type TEXT,
    description TEXT
);

CREATE TABLE IF NOT EXISTS NCMBulkExecutionStatus (
    status TEXT,
    execution_id BIGINT,
    resourceid BIGINT,
    audit_id BIGINT,
    resourcename TEXT
);

CREATE TABLE IF NOT EXISTS NCMBulkPCIReview (
    review_id BIGSERIAL PRIMARY KEY,
    review_requested_time BIGINT,
    description TEXT,
    login_name TEXT,
    reviewer_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMBulkPCIReviewStatus (
    resourceid BIGINT,
    resourcename TEXT,
    status TEXT,
    reviewed_time BIGINT,
    review_comments TEXT,
    review_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMChangeMgmtRule (
    rule_id BIGSERIAL PRIMARY KEY,
    rule_name TEXT,
    description TEXT,
    condition_id INTEGER,
    created_by TEXT,
    last_modified_by TEXT,
    actions_display_name TEXT,
    status INTEGER NOT NULL DEFAULT 1,
    change_type_id INTEGER
);

CREATE TABLE IF NOT EXISTS NCMChangeTypeConditions (
    change_type_id INTEGER PRIMARY KEY,
    condition_name TEXT,
    display_name TEXT,
    display_order INTEGER
);

CREATE TABLE IF NOT EXISTS NCMClientOperationStatus (
    operationtype TEXT,
    operationstatus TEXT,
    displayname TEXT,
    imageicon TEXT
);

CREATE TABLE IF NOT EXISTS NCMClientProps (
    propertyvalue TEXT,
    propertyname TEXT,
    PRIMARY KEY (propertyname)
);

CREATE TABLE IF NOT EXISTS NCMClientResourceStatus (
    status TEXT
);

CREATE TABLE IF NOT EXISTS NCMCLILoginParams (
    commandsuffix TEXT,
    personalityid BIGINT,
    enablecommand TEXT,
    postloginprompt TEXT,
    postlogincommand TEXT,
    loginprefixprompt TEXT,
    loginprefixcommand TEXT
);

CREATE TABLE IF NOT EXISTS NCMCMActions (
    rule_id BIGINT,
    action_id INTEGER
);

CREATE TABLE IF NOT EXISTS NCMCMAvaActions (
    action_id INTEGER PRIMARY KEY,
    action_name TEXT
);

CREATE TABLE IF NOT EXISTS NCMCMAvaConditions (
    condition_id INTEGER PRIMARY KEY,
    condition_name TEXT,
    display_name TEXT,
    display_order INTEGER
);

CREATE TABLE IF NOT EXISTS NCMCMEmailActionInfo (
    rule_id BIGINT,
    action_id BIGINT,
    input_id BIGINT,
    append_diff BOOLEAN DEFAULT true,
    email_format TEXT
);

CREATE TABLE IF NOT EXISTS NCMCMRollbackActionInfo (
    rule_id BIGINT,
    action_id BIGINT,
    rollback_type TEXT
);

CREATE TABLE IF NOT EXISTS NCMCMRuleDGMap (
    rule_id BIGINT,
    device_group_id BIGINT,
    associated_by_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCMRuleResourceMap (
    resourceid BIGINT,
    rule_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCMSendSyslogActionInfo (
    host_ip TEXT,
    port INTEGER,
    rule_id BIGINT,
    action_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCMTrapActionInfo (
    rule_id BIGINT,
    action_id INTEGER,
    host_ip TEXT,
    port INTEGER,
    community TEXT
);

CREATE TABLE IF NOT EXISTS NCMColumnDetails (
    column_name TEXT,
    display_name TEXT,
    sequenceid BIGINT,
    table_name TEXT,
    personality_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCommandMapping (
    task_template_id BIGINT,
    commandmapid TEXT
);

CREATE TABLE IF NOT EXISTS NCMComplianceCustomReports (
    comp_customreportid BIGINT,
    comp_criteria BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCompliancePolicy (
    comppolicy_id BIGSERIAL PRIMARY KEY,
    comppolicy_name TEXT,
    description TEXT,
    config_type TEXT,
    compliance_criteria TEXT,
    created_by TEXT,
    last_modified_by TEXT,
    marked_for_delete BOOLEAN NOT NULL DEFAULT false,
    is_standard BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMComplianceReportCri (
    schedule_id BIGINT,
    report_criteria TEXT
);

CREATE TABLE IF NOT EXISTS NCMComplianceRule (
    comprule_id BIGSERIAL PRIMARY KEY,
    comprule_name TEXT,
    description TEXT,
    criteria_type TEXT,
    violation_severity TEXT,
    remediation_template_id BIGINT,
    remediation_descr TEXT,
    created_by TEXT,
    last_modified_by TEXT,
    marked_for_delete BOOLEAN NOT NULL DEFAULT false,
    block_start TEXT,
    block_end TEXT,
    block_condition TEXT,
    block_cond_value TEXT,
    is_single_line BOOLEAN,
    is_standard BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMCompRuleCriteria (
    comprule_id BIGINT,
    operator TEXT,
    condition INTEGER,
    pattern TEXT,
    allowed_count TEXT,
    sequence_no INTEGER
);

CREATE TABLE IF NOT EXISTS NCMCompRuleGroup (
    comprulegroup_id BIGSERIAL PRIMARY KEY,
    comprulegroup_name TEXT,
    description TEXT,
    created_by TEXT,
    last_modified_by TEXT,
    marked_for_delete BOOLEAN NOT NULL DEFAULT false,
    is_standard BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMConfigAutomation (
    annotation TEXT,
    login_id BIGINT,
    schedule_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigAutomationAudit (
    audit_id BIGINT,
    annotation TEXT,
    downloadtype TEXT
);

CREATE TABLE IF NOT EXISTS NCMConfigAutomationInput (
    downloadtype TEXT,
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigAutomationQuery (
    schedule_id BIGINT,
    queryid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigDownloadInput (
    config_contents BYTEA,
    downloadas TEXT,
    template_name TEXT,
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigDownloadRQ (
    request_id BIGINT,
    config_contents BYTEA,
    download_as TEXT,
    template_name TEXT,
    backup_enabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMConfigFile (
    file_id BIGSERIAL PRIMARY KEY,
    file_format TEXT,
    file_type TEXT
);

CREATE TABLE IF NOT EXISTS NCMConfigFileBaselineVersion (
    file_id BIGINT,
    version_id BIGINT,
    label_id INTEGER
);

CREATE TABLE IF NOT EXISTS NCMConfigFileFormat (
    fileformat TEXT,
    personalityid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigFileMaxVersion (
    file_id BIGINT,
    max_version_id BIGINT,
    PRIMARY KEY (file_id)
);

CREATE TABLE IF NOT EXISTS NCMConfigFileVersion (
    version_id BIGINT,
    file_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigFileVersionLabel (
    version_id BIGINT,
    label_id INTEGER,
    file_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMConfigUpload (
    template_name TEXT,
    execution_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCredentialProfileValue (
    credentialid BIGINT,
    profileid BIGINT,
    propertyname TEXT
);

CREATE TABLE IF NOT EXISTS NCMCredentialStaticValue (
    credentialid BIGINT,
    credentialvalue TEXT
);

CREATE TABLE IF NOT EXISTS NCMCredentialValidity (
    resourceid BIGINT,
    validity BOOLEAN DEFAULT false,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMCredentialValue (
    credentialid BIGSERIAL PRIMARY KEY,
    resourceid BIGINT,
    protocolid BIGINT,
    definitionid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCredentialValueDef (
    definitionid BIGSERIAL PRIMARY KEY,
    credentialname TEXT,
    protocolid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCustomColumnDetails (
    table_id BIGSERIAL PRIMARY KEY,
    columnname1 TEXT,
    columnname2 TEXT,
    columnname3 TEXT,
    columnvalue1 TEXT,
    columnvalue2 TEXT,
    columnvalue3 TEXT
);

CREATE TABLE IF NOT EXISTS NCMCustomReports (
    customreportid BIGSERIAL PRIMARY KEY,
    customreportname TEXT,
    viewname_no BIGINT,
    description TEXT,
    report_option TEXT,
    resourceids BIGINT
);

CREATE TABLE IF NOT EXISTS NCMCustomTimeDC (
    account_id BIGINT,
    view_id BIGINT,
    start_time TIMESTAMP,
    end_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS NCMDeviceCriteria (
    deviceprotocolid BIGINT,
    commandmapid TEXT
);

CREATE TABLE IF NOT EXISTS NCMDeviceEOL (
    endofsaledate TEXT,
    endofsupportdate TEXT,
    resourceid BIGINT,
    resourcename TEXT,
    personalityname TEXT,
    series TEXT,
    model TEXT,
    future_eol BOOLEAN,
    endofengineeringdate TEXT,
    endofcontactrenewaldate TEXT
);

CREATE TABLE IF NOT EXISTS NCMDeviceGroup (
    device_group_id BIGSERIAL PRIMARY KEY,
    device_group_name TEXT,
    device_group_type TEXT,
    description TEXT,
    selectqueryid BIGINT,
    login_id BIGINT,
    global_group BOOLEAN,
    draw_type TEXT,
    is_dist BOOLEAN,
    is_default BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMDeviceGroupDC (
    device_group_id BIGINT,
    account_id BIGINT,
    view_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDeviceNotEOL (
    resourceid BIGINT,
    eoloperationstatus TEXT
);

CREATE TABLE IF NOT EXISTS NCMDeviceOperation (
    taskhandling BOOLEAN,
    deviceprotocolid BIGINT,
    commandmapid TEXT,
    operationid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDeviceOSTypeRegEx (
    regex TEXT,
    os_type TEXT,
    personality_name TEXT,
    sequence_no INTEGER
);

CREATE TABLE IF NOT EXISTS NCMDeviceOSVerRegEx (
    regex TEXT,
    group_no INTEGER,
    personality_name TEXT,
    sequence_no INTEGER
);

CREATE TABLE IF NOT EXISTS NCMDevicePersonality (
    personalityid BIGINT,
    devicetemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDeviceSysOID (
    sysoid TEXT,
    model TEXT,
    series TEXT,
    devicetemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDeviceTemplate (
    devicetemplateid BIGSERIAL PRIMARY KEY,
    displayname TEXT,
    templatename TEXT,
    ostype TEXT,
    resttemplateid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDisasterExecAudit (
    execution_id BIGSERIAL PRIMARY KEY,
    start_time TIMESTAMP,
    end_time TIMESTAMP,
    status TEXT,
    login_name TEXT,
    annotation TEXT,
    type TEXT,
    execution_type TEXT
);

CREATE TABLE IF NOT EXISTS NCMDiscoveryStateHolder (
    discoveryid BIGSERIAL PRIMARY KEY,
    discoverystatus TEXT,
    description TEXT,
    hostname TEXT,
    ipaddress TEXT,
    hardwarepopulation TEXT,
    pingstatus TEXT
);

CREATE TABLE IF NOT EXISTS NCMDiscoveryTask (
    taskid BIGSERIAL PRIMARY KEY,
    taskstatus TEXT,
    description TEXT,
    discoverytype TEXT,
    createdtime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS NCMDiscoveryTaskMapper (
    taskid BIGINT,
    discoveryid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDisplayPersonalityView (
    viewtype TEXT,
    viewname TEXT,
    personality TEXT
);

CREATE TABLE IF NOT EXISTS NCMDownloadScheduleRQ (
    operation_performed TEXT,
    last_modified_by TEXT,
    last_modified_time BIGINT,
    request_id BIGINT,
    schedule_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDraft (
    draft_id SERIAL PRIMARY KEY,
    draft_name TEXT,
    annotation TEXT,
    modified_time TIMESTAMP,
    owner_name TEXT,
    file_contents BYTEA
);

CREATE TABLE IF NOT EXISTS NCMDraftDownloadInput (
    draft_id INTEGER,
    downloadas TEXT,
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMDraftDownloadRQ (
    request_id BIGINT,
    draft_id INTEGER,
    download_as TEXT
);

CREATE TABLE IF NOT EXISTS NCMDraftVersion (
    draft_id INTEGER REFERENCES NCMDraft (draft_id) ON DELETE CASCADE,
    base_version BIGINT
);

CREATE TABLE IF NOT EXISTS NCMEmail (
    address TEXT
);

CREATE TABLE IF NOT EXISTS NCMEmailRecipients (
    instance_id BIGINT,
    input_id BIGINT,
    notify_on_error BOOLEAN,
    notify_on_config_change BOOLEAN,
    exclude_config_change_inmail BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMEmailRecipientsDR (
    instance_id BIGINT,
    input_id BIGINT,
    type TEXT
);

-- Read and written by column position too: MACADDRESS is column 3.
CREATE TABLE IF NOT EXISTS NCMFDBTable (
    id BIGSERIAL PRIMARY KEY,
    resourceid BIGINT,
    macaddress TEXT,
    ifindex INTEGER
);

CREATE TABLE IF NOT EXISTS NCMFileContentCorrection (
    action TEXT,
    regex TEXT,
    personality_name TEXT,
    file_type TEXT,
    operation_type TEXT
);

CREATE TABLE IF NOT EXISTS NCMFirmVulVendorDet (
    vendor TEXT,
    command TEXT,
    parsercommand TEXT
);

CREATE TABLE IF NOT EXISTS NCMFVAffectedCVE (
    vulid BIGINT,
    vendor TEXT,
    product TEXT,
    version TEXT
);

CREATE TABLE IF NOT EXISTS NCMFVCVETOREFLINKS (
    vulid BIGINT,
    urlid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMFVPRODUCTDetails (
    productid BIGINT,
    vendor TEXT,
    product TEXT
);

CREATE TABLE IF NOT EXISTS NCMFVREFERENCELINKS (
    urlid BIGSERIAL PRIMARY KEY,
    url TEXT
);

CREATE TABLE IF NOT EXISTS NCMFVSeverityDetails (
    severityid BIGSERIAL PRIMARY KEY,
    severityname TEXT
);

CREATE TABLE IF NOT EXISTS NCMFVVULNERABILITYDETAILS (
    vulid BIGINT,
    severityid BIGINT,
    cveid TEXT,
    basescore2 TEXT
);

CREATE TABLE IF NOT EXISTS NCMInvModelingConfig (
    personalityname TEXT,
    tablename TEXT
);

CREATE TABLE IF NOT EXISTS NCMJespaConfig (
    config_key TEXT,
    config_value TEXT
);

CREATE TABLE IF NOT EXISTS NCMLabel (
    label_id SERIAL PRIMARY KEY,
    label_name TEXT,
    description TEXT
);

CREATE TABLE IF NOT EXISTS NCMLabelDownloadInput (
    labelname TEXT,
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMLabelDownloadRQ (
    request_id BIGINT,
    label_id INTEGER
);

CREATE TABLE IF NOT EXISTS NCMMessageBoard (
    messagetableid BIGSERIAL PRIMARY KEY,
    message TEXT,
    messagesender TEXT,
    msg_updated_time TIMESTAMP,
    user_role TEXT
);

CREATE TABLE IF NOT EXISTS NCMMessageReadStatus (
    messagetableid BIGINT,
    user_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMOperation (
    operationid BIGSERIAL PRIMARY KEY,
    operationtype TEXT,
    operationname TEXT
);

CREATE TABLE IF NOT EXISTS NCMOperationAudit (
    operation_audit_id BIGSERIAL PRIMARY KEY,
    operationname TEXT,
    executedon TIMESTAMP,
    resourceid BIGINT,
    resourcename TEXT,
    operationstatus TEXT,
    invokedby TEXT,
    message TEXT,
    device_response BYTEA
);

CREATE TABLE IF NOT EXISTS NCMOperationStateHolder (
    resourceid BIGINT,
    invokedby TEXT,
    operationtype TEXT,
    operationstatus TEXT DEFAULT 'SUCCESS',
    endtime BIGINT DEFAULT 0,
    operationnature TEXT,
    lastoperationtime BIGINT,
    lastbackupoperationtime BIGINT DEFAULT -1
);

CREATE TABLE IF NOT EXISTS NCMOperationTimeout (
    operationid BIGINT,
    timeout BIGINT
);

CREATE TABLE IF NOT EXISTS NCMOperationToFileMap (
    filetype TEXT,
    operationid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPCIReviewStateHolder (
    review_state TEXT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPersHardwareConversion (
    conversionid BIGSERIAL PRIMARY KEY,
    personalityid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPersonality (
    personalityid BIGSERIAL PRIMARY KEY,
    personalityname TEXT,
    displayname TEXT
);

CREATE TABLE IF NOT EXISTS NCMPolicyDGMap (
    device_group_id BIGINT,
    comppolicy_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPolicyResourceMap (
    resourceid BIGINT,
    comppolicy_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPolicyToRuleGrpMap (
    comppolicy_id BIGINT,
    comprulegroup_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPollingCriteria (
    queryid BIGINT,
    instance_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPollingDeviceGroup (
    device_group_id BIGINT,
    instance_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPollingFile (
    instance_id BIGINT,
    filename TEXT
);

CREATE TABLE IF NOT EXISTS NCMPPMHandling (
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMPredefinedTimeDC (
    time TEXT,
    account_id BIGINT,
    view_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMProfileProps (
    profileid BIGINT,
    propertyname TEXT,
    propertyvalue TEXT
);

CREATE TABLE IF NOT EXISTS NCMProtocol (
    protocolid BIGSERIAL PRIMARY KEY,
    protocolname TEXT
);

CREATE TABLE IF NOT EXISTS NCMProtocolCombination (
    deviceprotocolid BIGSERIAL PRIMARY KEY,
    managementprotocolid BIGINT,
    transferprotocolid BIGINT,
    devicetemplateid BIGINT,
    displayname TEXT
);

CREATE TABLE IF NOT EXISTS NCMReadFromResponse (
    deviceprotocolid BIGINT,
    operationid BIGINT,
    recordid TEXT
);

CREATE TABLE IF NOT EXISTS NCMRebranding (
    companyname TEXT,
    brandname TEXT,
    productname TEXT,
    emailid TEXT,
    phonenumber TEXT,
    website TEXT,
    hidesupportpage BOOLEAN,
    hidelinks BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMRecordedFile (
    operation_audit_id BIGINT,
    filename TEXT,
    message TEXT
);

CREATE TABLE IF NOT EXISTS NCMResource (
    series TEXT,
    model TEXT,
    ostype TEXT,
    osversion TEXT,
    macaddress TEXT,
    imagefilename TEXT,
    serialnumber TEXT,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourceCompStatus (
    compliance_status TEXT,
    last_checked_time TIMESTAMP,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourceConfigFile (
    resourceid BIGINT,
    file_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMResourceCustomColumn (
    resourceid BIGINT,
    columnvalue1 TEXT,
    columnvalue2 TEXT,
    columnvalue3 TEXT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourceDraft (
    draft_id INTEGER REFERENCES NCMDraft (draft_id) ON DELETE CASCADE,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMResourceInterfaceInfo (
    resourceinterfaceid BIGSERIAL PRIMARY KEY,
    resourceid BIGINT,
    interfacename TEXT,
    description TEXT,
    ipaddress TEXT
);

CREATE TABLE IF NOT EXISTS NCMResourcePolicyMap (
    resource_policy_id BIGSERIAL PRIMARY KEY,
    resourceid BIGINT,
    comppolicy_id BIGINT,
    compliance_status BOOLEAN,
    critical_count INTEGER,
    major_count INTEGER,
    warning_count INTEGER,
    success_count INTEGER
);

CREATE TABLE IF NOT EXISTS NCMResourceRGroupMap (
    resource_rulegroup_id BIGSERIAL PRIMARY KEY,
    resource_policy_id BIGINT,
    comprulegroup_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMResourceRuleMap (
    resource_rule_id BIGSERIAL PRIMARY KEY,
    resource_rulegroup_id BIGINT,
    status BOOLEAN,
    comprule_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMResourceRuleStatus (
    resourceid BIGINT,
    status TEXT,
    comprule_id BIGINT,
    "table" TEXT
);

CREATE TABLE IF NOT EXISTS NCMResourcesConfConflict (
    resourceid BIGINT,
    isconflict BOOLEAN,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourcesInfo (
    resourceid BIGINT,
    devicetemplateid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourcesMIBInfo (
    resourceid BIGINT,
    mibused TEXT
);

CREATE TABLE IF NOT EXISTS NCMResourcesOperation (
    taskhandling BOOLEAN,
    resourceid BIGINT,
    operationid BIGINT,
    deviceprotocolid BIGINT,
    executiongroupid TEXT
);

CREATE TABLE IF NOT EXISTS NCMResourcesProtocol (
    resourceid BIGINT,
    deviceprotocolid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourceSSHKeyMapping (
    mappingid BIGSERIAL PRIMARY KEY,
    privatekeyid BIGINT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMResourceStateHolder (
    status TEXT DEFAULT 'NOTREADY',
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMResourceToServerNATIP (
    resourceid BIGINT,
    servernatip TEXT
);

CREATE TABLE IF NOT EXISTS NCMRESTConfigletRQ (
    request_id BIGINT,
    action TEXT,
    api_url TEXT,
    backup_enabled BOOLEAN,
    operation_id BIGINT,
    operation_name TEXT,
    post_data TEXT,
    post_json_data TEXT,
    request_type TEXT
);

CREATE TABLE IF NOT EXISTS NCMRESTConfigletsExecution (
    execution_id BIGINT,
    operation_name TEXT,
    action TEXT,
    request_type TEXT,
    api_url TEXT,
    post_data TEXT,
    post_json_data TEXT,
    backup_enabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMRuleGroupToRuleMap (
    comprulegroup_id BIGINT,
    comprule_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMSchDownloadCriteria (
    instance_id BIGINT,
    queryid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMSchDownloadDeviceGroup (
    instance_id BIGINT,
    device_group_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMSchDownloadTaskInput (
    instance_id BIGINT,
    downloadas TEXT,
    file_contents BYTEA
);

CREATE TABLE IF NOT EXISTS NCMSchedule (
    schedule_id BIGSERIAL PRIMARY KEY,
    login_id BIGINT,
    task_type TEXT,
    recurrence_type TEXT,
    recurrence_details TEXT,
    last_modified_by TEXT
);

CREATE TABLE IF NOT EXISTS NCMScheduleDiscovery (
    instance_id BIGINT,
    startingaddress TEXT,
    endingaddress TEXT
);

CREATE TABLE IF NOT EXISTS NCMScheduleReport (
    instance_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMScheduleResultAudit (
    audit_id BIGSERIAL PRIMARY KEY,
    login_name TEXT,
    filepath TEXT
);

CREATE TABLE IF NOT EXISTS NCMScheduleRT (
    instance_id BIGINT,
    report_name TEXT
);

CREATE TABLE IF NOT EXISTS NCMScheduleRTTime (
    instance_id BIGINT,
    report_duration TEXT
);

CREATE TABLE IF NOT EXISTS NCMScheduleTemplate (
    instance_id BIGINT,
    template_id INTEGER,
    backup_enabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMScriptExecution (
    execution_id BIGINT,
    template_name TEXT,
    is_advanced BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMSDPTicketRequest (
    requestid BIGINT,
    requesttype TEXT,
    ticketid BIGINT,
    productname TEXT
);

CREATE TABLE IF NOT EXISTS NCMSharedProfile (
    profileid BIGSERIAL PRIMARY KEY,
    profilename TEXT,
    description TEXT,
    issnmpprofile BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMShowCommands (
    command_id BIGSERIAL PRIMARY KEY,
    show_command TEXT,
    command_alias TEXT
);

CREATE TABLE IF NOT EXISTS NCMShowCommandVendorMap (
    vendorid BIGINT,
    command_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMShowCommExecGrpInfo (
    personalityid BIGINT,
    executiongroupid BIGINT,
    recordid TEXT
);

-- IFINDEX is read as column 2; the key joins NCMFDBTable and NCMSwitchPortVlan by name.
CREATE TABLE IF NOT EXISTS NCMSNMPInterface (
    resourceid BIGINT,
    ifindex INTEGER,
    multimacport BOOLEAN,
    portno INTEGER,
    multivlan BOOLEAN,
    ifdescr TEXT,
    iftype TEXT,
    ifspeed TEXT,
    adminstatus TEXT,
    operationalstatus TEXT,
    ifname TEXT,
    ifalias TEXT,
    PRIMARY KEY (resourceid, ifindex)
);

CREATE TABLE IF NOT EXISTS NCMSoftwareImage (
    image_id BIGSERIAL PRIMARY KEY,
    image_name TEXT
);

CREATE TABLE IF NOT EXISTS NCMSSHPrivPubKeys (
    privatekeyid BIGSERIAL PRIMARY KEY,
    privatekey TEXT,
    keyname TEXT,
    publickey TEXT,
    comments TEXT,
    privkeypassword TEXT,
    encryption_type TEXT,
    encryption_bits BIGINT,
    fingerprint TEXT,
    login_id BIGINT,
    created_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS NCMSwitchPortSummary (
    status TEXT,
    resourceid BIGINT,
    totalportcount INTEGER DEFAULT 0,
    usedport INTEGER DEFAULT 0,
    availableport INTEGER DEFAULT 0,
    transientport INTEGER DEFAULT 0,
    lastscantime TIMESTAMP,
    lastsuccessscan TIMESTAMP,
    PRIMARY KEY (resourceid)
);

-- Written by column position: (id, RESOURCEID, IFINDEX, VLAN).
CREATE TABLE IF NOT EXISTS NCMSwitchPortVlan (
    id BIGSERIAL PRIMARY KEY,
    resourceid BIGINT,
    ifindex INTEGER,
    vlan INTEGER
);

CREATE TABLE IF NOT EXISTS NCMSyslogFrwdIP (
    ipaddress TEXT
);

CREATE TABLE IF NOT EXISTS NCMSyslogStateCheckerRegEx (
    regex TEXT,
    type INTEGER,
    personalityid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMSyslogTrackingState (
    resourceid BIGINT,
    state TEXT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NCMTag (
    tagid BIGSERIAL PRIMARY KEY,
    displayname TEXT
);

CREATE TABLE IF NOT EXISTS NCMTagCustomColumnDetails (
    columnname1 TEXT,
    columnname2 TEXT,
    columnname3 TEXT
);

CREATE TABLE IF NOT EXISTS NCMTagSSHPrivPubKeys (
    tag_id BIGINT,
    privatekeyid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMTemplate (
    template_id SERIAL PRIMARY KEY,
    template_name TEXT,
    template_contents BYTEA,
    template_type TEXT,
    owner_name TEXT,
    last_modified_time TIMESTAMP,
    description TEXT,
    backup_enabled BOOLEAN
);

CREATE TABLE IF NOT EXISTS NCMTftpScpSyslogIpAddress (
    propertyvalue TEXT,
    propertyname TEXT
);

CREATE TABLE IF NOT EXISTS NCMUserDeviceGroupInfo (
    login_id BIGINT,
    device_group_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMUserDevicesInfo (
    query_id BIGINT,
    login_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMUserInput (
    propertyvalue TEXT,
    propertyname TEXT
);

CREATE TABLE IF NOT EXISTS NCMUserInputKey (
    deviceprotocolid BIGINT,
    operationid BIGINT,
    userinputkey TEXT
);

CREATE TABLE IF NOT EXISTS NCMViewDC (
    view_id BIGSERIAL PRIMARY KEY,
    view_name TEXT,
    device_component_support BOOLEAN,
    time_component_support BOOLEAN,
    view_format TEXT
);

CREATE TABLE IF NOT EXISTS NCMUserViewDC (
    account_id BIGINT,
    view_id BIGINT REFERENCES NCMViewDC (view_id) ON DELETE CASCADE,
    PRIMARY KEY (account_id, view_id)
);

CREATE TABLE IF NOT EXISTS NCMVendor (
    vendorid BIGSERIAL PRIMARY KEY,
    vendorname TEXT
);

CREATE TABLE IF NOT EXISTS NCMVendorDevice (
    devicetemplateid BIGINT,
    vendorid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMVersion (
    version_id BIGSERIAL PRIMARY KEY,
    annotation TEXT,
    changed_by TEXT,
    version_no INTEGER,
    timestamp TIMESTAMP,
    file_contents BYTEA,
    backedup_by TEXT,
    change_type INTEGER,
    approved_by TEXT DEFAULT 'Not Available',
    comments TEXT
);

CREATE TABLE IF NOT EXISTS NCMVersion_CURRENT (
    version_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMVersion_LABEL (
    version_id BIGINT
);

CREATE TABLE IF NOT EXISTS NCMVersionDownloadInput (
    version_id BIGINT,
    downloadas TEXT,
    instanceid BIGINT
);

CREATE TABLE IF NOT EXISTS NCMVersionDownloadRQ (
    request_id BIGINT,
    version_id BIGINT,
    download_as TEXT
);

CREATE TABLE IF NOT EXISTS NEComponent (
    networkelementid BIGINT,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NEContext (
    networkelementid BIGINT,
    networkid BIGINT
);

CREATE TABLE IF NOT EXISTS NEDetails (
    resourceid BIGINT,
    systemdescription TEXT,
    systemlocation TEXT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NEInterface (
    resourceid BIGINT,
    neinterfaceaddressid BIGINT,
    isprimary BOOLEAN,
    interfacename TEXT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NEInterfaceDetails (
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS NENetwork (
    networkid BIGINT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS Network (
    networkname TEXT,
    networkaddressid TEXT,
    discoverystate INTEGER,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS NetworkElement (
    networkelementname TEXT,
    resourceid BIGINT,
    PRIMARY KEY (resourceid)
);

CREATE TABLE IF NOT EXISTS Operations (
    personalityname TEXT,
    operationname TEXT
);

CREATE TABLE IF NOT EXISTS OpUtilsToolToTask (
    wftool_id BIGINT,
    task_id BIGINT
);

CREATE TABLE IF NOT EXISTS OSType (
    osname TEXT,
    base_type TEXT,
    osid BIGINT
);

CREATE TABLE IF NOT EXISTS PAMAccounts (
    account_name TEXT,
    is_favourite BOOLEAN,
    account_id BIGINT
);

CREATE TABLE IF NOT EXISTS PAMAccountsMapping (
    resource_id BIGINT,
    id BIGINT,
    last_accessed_time BIGINT,
    account_id BIGINT,
    module_name TEXT
);

CREATE TABLE IF NOT EXISTS PAMResources (
    resource_id BIGINT,
    resource_name TEXT
);

CREATE TABLE IF NOT EXISTS PAMSyncAccounts (
    sync_acc_id BIGSERIAL PRIMARY KEY,
    updated_time BIGINT,
    account_name TEXT,
    op_type TEXT,
    sync_res_id BIGINT
);

CREATE TABLE IF NOT EXISTS PAMSyncResources (
    sync_res_id BIGSERIAL PRIMARY KEY,
    task_id BIGINT,
    resource_name TEXT
);

CREATE TABLE IF NOT EXISTS PAMSyncTask (
    task_id BIGSERIAL PRIMARY KEY,
    start_time BIGINT
);

CREATE TABLE IF NOT EXISTS PdfViewConfig (
    viewname BIGINT,
    viewclass TEXT
);

CREATE TABLE IF NOT EXISTS ProtocolInformation (
    interactionid TEXT,
    operationname TEXT,
    personalityname TEXT,
    protocol TEXT
);

CREATE TABLE IF NOT EXISTS Record (
    recordid TEXT,
    protocol TEXT,
    type TEXT
);

CREATE TABLE IF NOT EXISTS RecordInformation (
    recordid TEXT,
    personalityname TEXT,
    operationname TEXT,
    protocol TEXT
);

CREATE TABLE IF NOT EXISTS ResourceConnection (
    connectionspecid TEXT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS ResourceContainee (
    parentid BIGINT,
    containername TEXT,
    resourceid BIGINT
);

CREATE TABLE IF NOT EXISTS ResourceContainer (
    resourceid BIGINT,
    containername TEXT
);

CREATE TABLE IF NOT EXISTS Resources (
    resourceid BIGSERIAL PRIMARY KEY,
    resourcename TEXT,
    displaytype TEXT,
    creationtime BIGINT,
    simulated BOOLEAN
);

CREATE TABLE IF NOT EXISTS SchTemplateVariables (
    instance_id BIGINT,
    confkey TEXT,
    confvalue TEXT
);

CREATE TABLE IF NOT EXISTS ServiceProperties (
    value TEXT
);

CREATE TABLE IF NOT EXISTS SeverityNode (
    severityid TEXT,
    severityvalue TEXT
);

CREATE TABLE IF NOT EXISTS SnmpConnectionSpec (
    connectionid TEXT REFERENCES ConnectionSpec (connectionid) ON DELETE CASCADE,
    snmpversion INTEGER,
    community TEXT,
    writecommunity TEXT
);

CREATE TABLE IF NOT EXISTS SnmpSecurityModelParams (
    ssparamsid TEXT PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS SnmpV3ConnectionSpec (
    credentialid BIGSERIAL PRIMARY KEY,
    contextname TEXT,
    securitylevel TEXT,
    ssparamsid TEXT,
    connectionid TEXT REFERENCES ConnectionSpec (connectionid) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS SubNetwork (
    netid BIGSERIAL PRIMARY KEY,
    hostipstart BIGINT,
    hostipend BIGINT,
    subnet_size INTEGER
);

CREATE TABLE IF NOT EXISTS SyslogCollectors (
    syslogcollector_id BIGSERIAL PRIMARY KEY,
    syslogservername TEXT,
    port BIGINT,
    status TEXT
);

CREATE TABLE IF NOT EXISTS TableDetails (
    table_id BIGSERIAL PRIMARY KEY,
    table_name TEXT
);

CREATE TABLE IF NOT EXISTS Templates (
    template_id BIGINT
);

CREATE TABLE IF NOT EXISTS TftpServerParams (
    max_clients INTEGER
);

CREATE TABLE IF NOT EXISTS TreeGroups (
    gid BIGINT
);

CREATE TABLE IF NOT EXISTS UserRecoveryDetails (
    totalattempts INTEGER,
    last_attempted_time BIGINT,
    userid BIGINT
);

CREATE TABLE IF NOT EXISTS USMParams (
    ssparamsid TEXT REFERENCES SnmpSecurityModelParams (ssparamsid) ON DELETE CASCADE,
    username TEXT,
    authprotocol INTEGER,
    authpassword TEXT,
    privprotocol INTEGER,
    privpassword TEXT,
    securitymodel INTEGER
);

-- Views by name and number; the view tables below refer to a view by its VIEWNAME_NO.
CREATE TABLE IF NOT EXISTS ViewConfiguration (
    viewname_no BIGSERIAL PRIMARY KEY,
    viewname TEXT,
    title TEXT,
    componentname BIGINT
);

CREATE TABLE IF NOT EXISTS VULNERABLEDEVICES (
    vulnerable_devices_id BIGSERIAL PRIMARY KEY,
    state TEXT,
    resourceid BIGINT,
    vulid BIGINT
);

CREATE TABLE IF NOT EXISTS WebViewConfig (
    viewname BIGINT,
    viewcontroller TEXT
);

CREATE TABLE IF NOT EXISTS Widget (
    id BIGSERIAL,
    widgetname TEXT
);

-- The managed devices: the resources that have device details.
CREATE OR REPLACE VIEW NCMDevices AS
    SELECT r.resourceid, r.resourcename, r.displaytype FROM Resources r JOIN NCMResourcesInfo i ON i.resourceid = r.resourceid;

-- Rows the start reads: the product version that ServerStartupNotify compares with
-- conf/ncm/ncmclient/support/support.xml (ncm.acd.Product_Version), and the build number.
INSERT INTO ACColumnConfigurationList (name) VALUES ('ProductInfo');
INSERT INTO ACColumnConfiguration (configname, columnalias, displayname, static_text)
    SELECT name_no, 'productversion', 'ncm.acd.Product_Version', '12.0.0' FROM ACColumnConfigurationList WHERE name = 'ProductInfo';
INSERT INTO ACColumnConfiguration (configname, columnalias, displayname, static_text)
    SELECT name_no, 'buildnumber', 'ncm.acd.Build_Number', '120000' FROM ACColumnConfigurationList WHERE name = 'ProductInfo';
INSERT INTO NCMClientProps (propertyname, propertyvalue) VALUES ('BASE_VERSION', '12.0.0');
INSERT INTO Module (modulename) VALUES ('ncm');
