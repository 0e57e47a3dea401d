// Stand-in for the host's API (Jira): static access to the mail server manager and the mail settings.
package com.atlassian.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.mail.server.MailServerManager;

public final class MailFactory {
    private MailFactory() {
    }

    public static MailServerManager getServerManager() {
        return ComponentAccessor.getComponent(MailServerManager.class);
    }

    public static Settings getSettings() {
        return ComponentAccessor.getComponent(Settings.class);
    }

    /** The mail settings of the host. */
    public interface Settings {
        boolean isSendingDisabled();
    }
}
