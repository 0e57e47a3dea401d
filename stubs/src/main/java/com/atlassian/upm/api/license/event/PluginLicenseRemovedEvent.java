// Stand-in for the host's API (Jira): the event published when the plug-in's licence was removed.
package com.atlassian.upm.api.license.event;

public class PluginLicenseRemovedEvent {
}
