// Stand-in for the host's API (Jira): the event published when the plug-in framework has shut down.
package com.atlassian.plugin.event.events;

public class PluginFrameworkShutdownEvent {
}
