// Stand-in for the host's API (Jira): the factory of plug-in settings stores.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createSettingsForKey(String key);
}
