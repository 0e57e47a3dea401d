// Stand-in for the host (Jira): Jira's application properties.
package host;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Jira's application properties: those the administrator set (the host's
 * {@code applicationproperty} table); the base URL set up at the host's start
 * ({@code http://localhost:<jira.port>}) while none is set; for the default-backed reads, Jira's
 * defaults of the properties the plug-in reads.
 */
public class HostApplicationProperties implements ApplicationProperties {
    static final String BASE_URL = "jira.baseurl";
    private final HostTables tables;
    private final String setUpBaseUrl;
    private final Map<String, String> defaults = new HashMap<>();

    public HostApplicationProperties(HostTables tables, int port) {
        this.tables = tables;
        this.setUpBaseUrl = "http://localhost:" + port;
        defaults.put("jira.title", "Jira");
        defaults.put("jira.email.fromheader.format", "${fullname} (Jira)");
        defaults.put("jira.lf.date.time", "h:mm a");
        defaults.put("jira.lf.date.dmy", "dd/MMM/yy");
        defaults.put("jira.lf.date.complete", "dd/MMM/yy h:mm a");
    }

    /** The property's value, or null when it is not set. */
    @Override
    public String getString(String key) {
        String value = tables.queryOne("SELECT propertyvalue FROM applicationproperty WHERE propertykey = ?", rs -> rs.getString(1), key);
        return value == null && BASE_URL.equals(key) ? setUpBaseUrl : value;
    }

    /** The property's value, or its default when it is not set. */
    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null ? value : defaults.get(key);
    }
}
