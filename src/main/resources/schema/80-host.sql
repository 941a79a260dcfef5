-- Settings of the host product that its stand-ins read: the mail server the product sends
-- through (MailServerHandler, EmailTask, PluginRequestHandler) is this machine's.
INSERT INTO Mail_Server (name, server_name, port) VALUES ('NCM_MailServer', '127.0.0.1', 25);
