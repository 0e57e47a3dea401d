// Stand-in for the host's API (Jira): a queued mail holding one e-mail.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.atlassian.mail.server.SMTPMailServer;

public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    /** Sends the e-mail through the host's default SMTP server. */
    public void send() {
        SMTPMailServer server = MailFactory.getServerManager().getDefaultSMTPMailServer();
        if (server == null) {
            throw new IllegalStateException("No mail server configured to send the mail to " + email.getTo());
        }
        try {
            server.send(email);
        } catch (MailException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
