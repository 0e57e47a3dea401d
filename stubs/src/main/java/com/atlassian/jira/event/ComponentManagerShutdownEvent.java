// Stand-in for the host's API (Jira): the event sent when the host's components shut down.
package com.atlassian.jira.event;

public class ComponentManagerShutdownEvent {
}
