// Stand-in for the host's API (Jira): the queue of mails the host sends in the background.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(SingleMailQueueItem item);

    void sendBuffer();
}
