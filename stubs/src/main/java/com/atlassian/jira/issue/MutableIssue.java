// Stand-in for the host's API (Jira): an issue that can be changed.
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
