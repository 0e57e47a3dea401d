// Stand-in for the host (Jira): the registry of the JQL functions that plug-ins provide.
package host;

import com.atlassian.jira.plugin.jql.function.JqlFunction;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The JQL functions of the running host, by name (case-insensitive, as JQL reads them): the
 * search service looks a function of a query up here.
 */
public final class HostJqlFunctions {
    private static final Map<String, JqlFunction> FUNCTIONS = new ConcurrentHashMap<>();

    private HostJqlFunctions() {
    }

    static void register(String name, JqlFunction function) {
        FUNCTIONS.put(name.toLowerCase(Locale.ROOT), function);
    }

    static void clear() {
        FUNCTIONS.clear();
    }

    /** The function of the name, or null when no plug-in provides it. */
    public static JqlFunction get(String name) {
        return name == null ? null : FUNCTIONS.get(name.toLowerCase(Locale.ROOT));
    }

    /** Every registered function. */
    public static Collection<JqlFunction> all() {
        return FUNCTIONS.values();
    }
}
