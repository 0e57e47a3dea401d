// Stand-in for the host (Jira): the host's installed plug-ins.
package host;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The plug-ins installed in the host, all enabled, by key. The add-ons whose data the plug-in
 * reports on - Jira Software, Tempo Teams, Tempo Accounts - are installed when their tables are in
 * the host's database, with the version Jira recorded for them in {@code pluginversion} (empty when
 * it recorded none). A plug-in the host does not have is answered with null.
 */
public class HostPluginAccessor implements PluginAccessor {
    /** The add-ons by key, with the prefix of their tables. */
    private static final Map<String, String> ADD_ON_TABLES = Map.of(HostJiraSoftware.KEY, "AO_60DB71_",
            "com.tempoplugin.tempo-teams", "AO_AEFED0_", "com.tempoplugin.tempo-accounts", "AO_C3C6E8_");
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final HostTables tables;
    private final HostJiraSoftware jiraSoftware;

    public HostPluginAccessor(HostDatabase database) {
        this.tables = new HostTables(database);
        this.jiraSoftware = new HostJiraSoftware(tables);
    }

    public void install(String pluginKey, Plugin plugin) {
        plugins.put(pluginKey, plugin);
    }

    @Override
    public Plugin getPlugin(String pluginKey) {
        Plugin plugin = plugins.get(pluginKey);
        return plugin != null ? plugin : addOn(pluginKey);
    }

    @Override
    public Plugin getEnabledPlugin(String pluginKey) {
        return getPlugin(pluginKey);
    }

    private Plugin addOn(String pluginKey) {
        String prefix = ADD_ON_TABLES.get(pluginKey);
        if (prefix == null || tables.queryOne("SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema()"
                + " AND left(table_name, ?) = ?", rs -> Boolean.TRUE, prefix.length(), prefix) == null) {
            return null;
        }
        String version = tables.queryOne("SELECT pluginversion FROM pluginversion WHERE pluginkey = ? ORDER BY id DESC",
                rs -> rs.getString(1), pluginKey);
        return new AddOn(version == null ? "" : version, pluginKey.equals(HostJiraSoftware.KEY) ? List.of(jiraSoftware) : List.of());
    }

    /** An add-on: its version and the services it offers as modules, its types in the host's class loader. */
    static final class AddOn implements Plugin {
        private final String version;
        private final List<Object> modules;

        AddOn(String version, List<Object> modules) {
            this.version = version;
            this.modules = modules;
        }

        @Override
        public ClassLoader getClassLoader() {
            return AddOn.class.getClassLoader();
        }

        /** The add-on's modules have no keys of their own. */
        @Override
        public ModuleDescriptor<?> getModuleDescriptor(String moduleKey) {
            return null;
        }

        @Override
        public <M> List<ModuleDescriptor<M>> getModuleDescriptorsByModuleClass(Class<M> moduleClass) {
            List<ModuleDescriptor<M>> descriptors = new ArrayList<>();
            for (Object module : modules) {
                if (moduleClass.isInstance(module)) {
                    descriptors.add(() -> moduleClass.cast(module));
                }
            }
            return descriptors;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return () -> version;
        }
    }
}
