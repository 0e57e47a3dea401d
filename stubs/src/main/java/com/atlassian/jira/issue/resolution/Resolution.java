// Stand-in for the host's API (Jira): an issue resolution.
package com.atlassian.jira.issue.resolution;

import com.atlassian.jira.issue.IssueConstant;

public interface Resolution extends IssueConstant {
}
