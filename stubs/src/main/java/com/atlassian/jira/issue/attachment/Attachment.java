// Stand-in for the host's API (Jira): an issue attachment.
package com.atlassian.jira.issue.attachment;

public class Attachment {
}
