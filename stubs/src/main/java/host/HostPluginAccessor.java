// Stand-in for the host (Jira): the host's installed plug-ins.
package host;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-ins installed in the host, all enabled, by key. A plug-in the host does not have
 * is answered with null.
 */
public class HostPluginAccessor implements PluginAccessor {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public void install(String pluginKey, Plugin plugin) {
        plugins.put(pluginKey, plugin);
    }

    @Override
    public Plugin getPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        return plugins.get(pluginKey);
    }
}
