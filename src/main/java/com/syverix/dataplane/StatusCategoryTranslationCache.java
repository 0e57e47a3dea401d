/*
 * Builds a cache value that maps each status category id string to the category's name, translated
 * for a locale. The cache name is passed to the locale manager to resolve that locale. When no
 * locale results, the current user's I18n helper from the authentication context is used instead.
 * The three collaborators come in through the constructor, while the status category manager is
 * fetched from the component accessor when the loader is created.
 */
package com.syverix.dataplane;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusCategoryTranslationCache implements ValueLoader {

    private final static Logger logger = LoggerFactory.getLogger(StatusCategoryTranslationCache.class);

    private StatusCategoryManager statusCategoryManager = ComponentAccessor.getComponentOfType(StatusCategoryManager.class);

    private LocaleManager localeManager;
    private I18nHelper.BeanFactory i18nBeanFactory;
    private JiraAuthenticationContext authContext;

    public StatusCategoryTranslationCache(LocaleManager localeManager, I18nHelper.BeanFactory i18nBeanFactory, JiraAuthenticationContext authContext) {
        this.localeManager = localeManager;
        this.i18nBeanFactory = i18nBeanFactory;
        this.authContext = authContext;
    }

    @Override
    public Object load(String cacheName) {
        logger.debug("Fetch status category translation cache: {}", cacheName);
        Map<String,String> statusCatCache = new HashMap<String,String>();
        Collection<StatusCategory> statusCategories = statusCategoryManager.getStatusCategories();
        Locale locale = localeManager.getLocale(cacheName);
        // If the locale is null, the helper comes from the authentication context, so the
        // translations then follow whichever user triggers the load.
        I18nHelper i18n = locale != null ? i18nBeanFactory.getInstance(locale) : authContext.getI18nHelper();

        // Look up these keys; the results are not used
        i18n.getText("common.statuscategory.new");
        i18n.getText("common.statuscategory.indeterminate");

        for (StatusCategory statusCategory : statusCategories) {
            // Each name is translated with the chosen helper. Ids become strings, the same key
            // form the order cache uses.
            statusCatCache.put(statusCategory.getId().toString(), statusCategory.getTranslatedName( i18n ));
        }
        return statusCatCache;
    }
}
