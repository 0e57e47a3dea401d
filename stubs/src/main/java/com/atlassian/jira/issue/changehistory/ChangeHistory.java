// Stand-in for the host's API (Jira): one change group of an issue's history.
package com.atlassian.jira.issue.changehistory;

public interface ChangeHistory {
}
