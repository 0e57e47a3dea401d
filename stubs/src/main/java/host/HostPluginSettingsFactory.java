// Stand-in for the host (Jira): the factory of plug-in settings stores.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * The plug-ins' settings, kept in the host's {@code pluginsetting} table by namespace (the key
 * the settings are created for; "" for the global settings). Values are strings.
 */
public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private final HostTables tables;

    public HostPluginSettingsFactory(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return new Settings(key == null ? "" : key);
    }

    /** The settings of one namespace. */
    private final class Settings implements PluginSettings {
        private final String namespace;

        Settings(String namespace) {
            this.namespace = namespace;
        }

        /** The setting's value, or null when it is not set. */
        @Override
        public Object get(String key) {
            return tables.queryOne("SELECT settingvalue FROM pluginsetting WHERE settingskey = ? AND settingname = ?",
                    rs -> rs.getString(1), namespace, key);
        }

        /** Sets the setting (null removes it); returns its former value. */
        @Override
        public Object put(String key, Object value) {
            if (value != null && !(value instanceof String)) {
                throw new IllegalArgumentException("The host's plug-in settings hold strings, not " + value.getClass().getName());
            }
            Object former = get(key);
            if (value == null) {
                tables.update("DELETE FROM pluginsetting WHERE settingskey = ? AND settingname = ?", namespace, key);
            } else {
                tables.update("INSERT INTO pluginsetting (settingskey, settingname, settingvalue) VALUES (?, ?, ?)"
                        + " ON CONFLICT (settingskey, settingname) DO UPDATE SET settingvalue = EXCLUDED.settingvalue",
                        namespace, key, value);
            }
            return former;
        }
    }
}
