// Stand-in for the host's API (Jira): Jira's e-mail message.
package com.atlassian.jira.mail;

public class Email extends com.atlassian.mail.Email {
    public Email(String to) {
        super(to);
    }
}
