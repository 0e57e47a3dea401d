// Stand-in for the host (Jira): the locale manager.
package host;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;

/**
 * The host's languages: its own (the JVM's default locale) and those it has translations for
 * (the locales of the {@code translation} table). Users have the host's language.
 */
public class HostLocaleManager implements LocaleManager {
    private final HostTables tables;

    public HostLocaleManager(HostTables tables) {
        this.tables = tables;
    }

    /** The locale named (e.g. "de_DE"), or null for no or no valid name. */
    @Override
    public Locale getLocale(String locale) {
        if (locale == null || locale.trim().isEmpty()) {
            return null;
        }
        try {
            return LocaleUtils.toLocale(locale.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The host's language: the stand-in keeps no language per user. */
    @Override
    public Locale getLocaleFor(ApplicationUser user) {
        return Locale.getDefault();
    }

    @Override
    public Set<Locale> getInstalledLocales() {
        Set<Locale> locales = new LinkedHashSet<>();
        locales.add(Locale.getDefault());
        for (String name : tables.query("SELECT DISTINCT locale FROM translation ORDER BY locale", rs -> rs.getString(1))) {
            Locale locale = getLocale(name);
            if (locale != null) {
                locales.add(locale);
            }
        }
        return locales;
    }
}
