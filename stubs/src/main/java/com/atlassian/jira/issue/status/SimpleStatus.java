// Stand-in for the host's API (Jira): a simple view of an issue status.
package com.atlassian.jira.issue.status;

public interface SimpleStatus {
}
