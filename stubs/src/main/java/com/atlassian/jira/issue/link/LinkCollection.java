// Stand-in for the host's API (Jira): the links of an issue.
package com.atlassian.jira.issue.link;

public interface LinkCollection {
}
