-- Settings rows that the settings screens update in place and read back.

-- The TFTP server's client limit, which the server settings page sets to the thread count + 20
-- (ServerSettingsViewController): the shipped thread count 5.
CREATE TABLE IF NOT EXISTS TftpServerParams (
    max_clients INTEGER
);
INSERT INTO TftpServerParams (max_clients) VALUES (25);

-- The general settings (GeneralAdminAction GENERAL_SETTINGS): local sign-in beside the directory's,
-- and the account mail to imported users (ImportUsersUtil.isSettingEnabled), both on.
INSERT INTO NCM_Configuration (CONFKEY, CONFVALUE) VALUES ('ISLOCAL', 'true'), ('EMAILNOTIFICATION', 'true');

-- The help desk's address that change management rules mail tickets to (GeneralAdminAction
-- TT_SETTING, ChangeMgmtViewController): none yet.
INSERT INTO NCMClientProps (propertyname, propertyvalue) VALUES ('TT_EMAIL_ADDRESS', '');
