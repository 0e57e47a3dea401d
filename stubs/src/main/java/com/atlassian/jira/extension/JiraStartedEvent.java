// Stand-in for the host's API (Jira): the event sent when Jira has started.
package com.atlassian.jira.extension;

public class JiraStartedEvent {
}
