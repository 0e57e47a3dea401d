// Stand-in for the host (Jira): the mail servers the administrator configured.
package host;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.File;

/**
 * The mail servers of the host's {@code mailserver} table: the default SMTP server is the first
 * {@code smtp} row by id, none when the table has no such row. Its messages go to the outbox.
 */
public class HostMailServerManager implements MailServerManager {
    private final HostTables tables;
    private final File outbox;

    public HostMailServerManager(HostTables tables, File outbox) {
        this.tables = tables;
        this.outbox = outbox;
    }

    @Override
    public SMTPMailServer getDefaultSMTPMailServer() {
        return tables.queryOne("SELECT name, mailfrom, prefix FROM mailserver WHERE server_type = 'smtp' ORDER BY id",
                rs -> new HostSmtpMailServer(rs.getString("name"), rs.getString("mailfrom"), rs.getString("prefix"), outbox));
    }
}
