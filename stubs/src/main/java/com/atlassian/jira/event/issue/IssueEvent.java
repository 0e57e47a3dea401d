// Stand-in for the host's API (Jira): the event sent when an issue changes.
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import org.ofbiz.core.entity.GenericValue;

/**
 * Jira's IssueEvent also carries the user, comment and params; this stub drops them.
 */
public class IssueEvent {
    private final Issue issue;
    private final Long eventTypeId;
    private final GenericValue changeLog;

    public IssueEvent(Issue issue, Long eventTypeId, GenericValue changeLog) {
        this.issue = issue;
        this.eventTypeId = eventTypeId;
        this.changeLog = changeLog;
    }

    public Issue getIssue() {
        return issue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }
}
