// Stand-in for the host's API (Jira): the data type a JQL function returns.
package com.atlassian.jira;

public interface JiraDataType {
}
