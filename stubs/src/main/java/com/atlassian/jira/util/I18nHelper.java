// Stand-in for the host's API (Jira): the translations for one locale.
package com.atlassian.jira.util;

import java.util.Locale;

public interface I18nHelper {
    String getText(String key);

    interface BeanFactory {
        I18nHelper getInstance(Locale locale);
    }
}
