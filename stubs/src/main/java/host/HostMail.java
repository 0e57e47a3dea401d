// Stand-in for the host (Jira): the outgoing mail services.
package host;

import com.atlassian.mail.MailFactory;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.server.MailServerManager;

import java.io.File;

/**
 * Provides the host's mail services: the configured mail servers (the {@code mailserver} table,
 * messages written into {@code <jira.home>/outbox}), the mail queue and the mail settings
 * (sending disabled by the system property {@code atlassian.mail.senddisabled}, as Jira's).
 */
public final class HostMail {
    private HostMail() {
    }

    public static void register(HostServices services, HostSettings settings, HostDatabase database) {
        File outbox = new File(settings.getHome(), "outbox");
        services.provide(MailServerManager.class, new HostMailServerManager(new HostTables(database), outbox));
        services.provide(MailQueue.class, new HostMailQueue());
        services.provide(MailFactory.Settings.class, () -> Boolean.getBoolean("atlassian.mail.senddisabled"));
    }
}
