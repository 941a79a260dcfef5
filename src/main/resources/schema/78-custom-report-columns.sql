-- The columns that custom reports offer and store (CustomReportUtil): those of the device tables
-- (ColumnDetails, under the table's TableDetails row) and those of a device personality's own
-- table (NCMColumnDetails).
INSERT INTO ColumnDetails (column_name, display_name, table_id, data_type)
    SELECT c, d, table_id, 'CHAR' FROM TableDetails JOIN (VALUES ('Resources', 'DISPLAYTYPE', 'Type'),
        ('NCMResource', 'SERIES', 'Series'), ('NCMResource', 'MODEL', 'Model'), ('NCMResource', 'OSTYPE', 'OS type'),
        ('NCMResource', 'OSVERSION', 'OS version'), ('NCMResource', 'MACADDRESS', 'MAC address'),
        ('NCMResource', 'IMAGEFILENAME', 'Image file'), ('NCMResource', 'SERIALNUMBER', 'Serial number'),
        ('NEDetails', 'SYSTEMDESCRIPTION', 'Description'), ('NEDetails', 'SYSTEMLOCATION', 'Location'),
        ('IPv4Address', 'ADDRESS', 'IP address')) v (t, c, d) ON table_name = t;
INSERT INTO NCMColumnDetails (column_name, display_name, sequenceid, table_name, personality_id)
    SELECT c, d, s, 'CiscoSwitch', personalityid FROM NCMPersonality, (VALUES ('DRAMSIZE', 'DRAM size', 1),
        ('NVRAMSIZE', 'NVRAM size', 2), ('FLASHSIZE', 'Flash size', 3), ('CONFIGREGISTER', 'Config register', 4)) v (c, d, s)
    WHERE personalityname = 'CiscoSwitch';
