// Stand-in for the host's API (Jira): the event published when an XML backup has been restored.
package com.atlassian.crowd.event.migration;

public class XMLRestoreFinishedEvent {
}
