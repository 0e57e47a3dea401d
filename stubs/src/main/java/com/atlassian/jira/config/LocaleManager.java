// Stand-in for the host's API (Jira): the locale manager.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;
import java.util.Set;

public interface LocaleManager {
    Locale getLocale(String locale);

    Locale getLocaleFor(ApplicationUser user);

    Set<Locale> getInstalledLocales();
}
