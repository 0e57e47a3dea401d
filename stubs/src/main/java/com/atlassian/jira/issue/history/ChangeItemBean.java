// Stand-in for the host's API (Jira): one changed item of an issue's history.
package com.atlassian.jira.issue.history;

public class ChangeItemBean {
}
