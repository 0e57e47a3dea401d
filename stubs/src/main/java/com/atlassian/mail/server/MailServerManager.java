// Stand-in for the host's API (Jira): the manager of the configured mail servers.
package com.atlassian.mail.server;

public interface MailServerManager {
    SMTPMailServer getDefaultSMTPMailServer();
}
