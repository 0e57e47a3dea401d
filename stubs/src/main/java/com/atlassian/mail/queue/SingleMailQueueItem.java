// Stand-in for the host's API (Jira): a queued mail holding one e-mail.
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

public class SingleMailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = email;
    }

    public Email getEmail() {
        return email;
    }

    public void send() {
        throw new UnsupportedOperationException("SingleMailQueueItem.send: not in the stand-in yet");
    }
}
