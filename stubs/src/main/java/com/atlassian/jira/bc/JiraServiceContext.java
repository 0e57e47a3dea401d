// Stand-in for the host's API (Jira): the calling context (user) handed to the host's services.
package com.atlassian.jira.bc;

public interface JiraServiceContext {
}
