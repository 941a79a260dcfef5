-- The password manager (PAM) settings of /api/pam/configure: one row, kept by the credential
-- provider (com.me.cp.CredentialProvider); additional_details holds the list of key/value/is_secured
-- details as JSON.
CREATE TABLE IF NOT EXISTS PAMSettings (
    id BIGSERIAL PRIMARY KEY,
    protocol TEXT,
    server_name TEXT,
    server_port INTEGER,
    service_name TEXT,
    enabled BOOLEAN,
    additional_details TEXT
);
