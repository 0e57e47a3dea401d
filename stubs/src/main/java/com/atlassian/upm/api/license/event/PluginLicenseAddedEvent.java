// Stand-in for the host's API (Jira): the event published when a licence was added to the plug-in.
package com.atlassian.upm.api.license.event;

public class PluginLicenseAddedEvent {
}
