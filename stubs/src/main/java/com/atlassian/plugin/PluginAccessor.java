// Stand-in for the host's API (Jira): the access to installed plug-ins.
package com.atlassian.plugin;

public interface PluginAccessor {
    Plugin getPlugin(String pluginKey);

    Plugin getEnabledPlugin(String pluginKey);
}
