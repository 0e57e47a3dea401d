// Stand-in for the host's API (Jira): the event sent when this cluster node becomes active.
package com.atlassian.jira.event.cluster;

public class NodeActivatedEvent {
}
