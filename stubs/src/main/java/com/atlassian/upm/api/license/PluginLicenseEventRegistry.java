// Stand-in for the host's API (Jira): the registry of listeners to the plug-in's licence events.
package com.atlassian.upm.api.license;

public interface PluginLicenseEventRegistry {
    void register(Object listener);

    void unregister(Object listener);
}
