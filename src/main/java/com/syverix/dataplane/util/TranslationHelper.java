/*
 * Translates the stored names of Jira statuses, status categories, priorities, resolutions and
 * issue types into a requested locale. The constructor obtains one application cache per kind from
 * DelegatingDataManager, each paired with a loader that takes a locale string, walks the objects
 * from the matching Jira manager and builds a map from untranslated name to translated name;
 * status entries also carry optional lozenge HTML. The translate methods fetch the map for the
 * locale and fall back to the input name when the locale or the entry is missing. The
 * status-category cache is created only when AppUtil reports Jira 6.2 or later, and stays null
 * otherwise.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.StatusCategoryTranslationCache;
import com.syverix.dataplane.StatusTranslation;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A helper component for translating JIRA object names
 */

@Component
public class TranslationHelper {

    private static final Logger log = LoggerFactory.getLogger(TranslationHelper.class);

    /**
     * Each key is prefixed with this class's fully qualified name, which gives each of the five
     * caches a distinct name within the data manager.
     */
    private static final String STATUS_CACHE_KEY = TranslationHelper.class.getName() + ".statusTranslationCache";
    private static final String STATUS_CATEGORY_CACHE_KEY = TranslationHelper.class.getName() + ".statusCategoryTranslationCache";
    private static final String PRIORITY_CACHE_KEY = TranslationHelper.class.getName() + ".priorityTranslationCache";
    private static final String RESOLUTION_CACHE_KEY = TranslationHelper.class.getName() + ".resolutionTranslationCache";
    private static final String ISSUE_TYPE_CACHE_KEY = TranslationHelper.class.getName() + ".issueTypeTranslationCache";

    /**
     * Each cache maps a locale string to the complete name map for that locale, as built by the
     * matching loader.
     */
    private AppCache<Map<String, StatusTranslation>> statusCache;
    /**
     * Stays null when isJira62Plus is false, so translateStatusCategory and resetCaches must check
     * for null before using it.
     */
    private AppCache<Map<String, String>> statusCategoryCache;
    private AppCache<Map<String, String>> priorityCache;
    private AppCache<Map<String, String>> resolutionCache;
    private AppCache<Map<String, String>> issueTypeCache;

    /**
     * Builds the status map for one locale. The key is the status's untranslated name and the
     * value pairs the translated name with lozenge HTML, which is null unless AppUtil reports Jira
     * 6.2 or later.
     */
    static class StatusTranslationLoader implements ValueLoader
    {
        private StatusManager statusManager;
        private JiraStatusLozengeRenderer lozengeRenderer;
        private AppUtil appUtil;

        public StatusTranslationLoader(StatusManager statusManager, JiraStatusLozengeRenderer lozengeRenderer, AppUtil appUtil)
        {
            this.statusManager = statusManager;
            this.lozengeRenderer = lozengeRenderer;
            this.appUtil = appUtil;
        }

        @Override
        @Nonnull
        public Object load(String locale)
        {
            log.debug("Fetch status translation cache: {}", locale);
            Collection<Status> statuses = statusManager.getStatuses();
            Map<String, StatusTranslation> statusMap = new HashMap<String, StatusTranslation>();
            for (Status status : statuses)
            {
                String translatedName = status.getNameTranslation(locale);
                String renderedHtml = null;
                if (appUtil.isJira62Plus())
                {
                    renderedHtml = lozengeRenderer.renderStatus(status, locale);
                }
                StatusTranslation translation = new StatusTranslation(translatedName, renderedHtml);
                // Statuses that share an untranslated name overwrite one another, so the last one
                // iterated wins.
                statusMap.put(status.getName(), translation);
            }
            return statusMap;
        }
    }

    /**
     * The priority, resolution and issue-type loaders follow the same pattern without HTML. Each
     * yields a map from untranslated to translated name for the locale, which is empty when the
     * manager returns no objects.
     */
    static class PriorityTranslationLoader implements ValueLoader
    {
        private PriorityManager priorityManager;

        private PriorityTranslationLoader(PriorityManager priorityManager)
        {
            this.priorityManager = priorityManager;
        }

        @Override
        @Nonnull
        public Object load(String locale)
        {
            log.debug("Fetch priority translation cache: {}", locale);
            Collection<Priority> objects = priorityManager.getPriorities();
            Map<String, String> map = new HashMap<String, String>();
            for (Priority priority : objects)
            {
                String translatedName = priority.getNameTranslation(locale);
                map.put(priority.getName(), translatedName);
            }
            return map;
        }
    }

    static class ResolutionTranslationLoader implements ValueLoader
    {
        private ResolutionManager resolutionManager;

        private ResolutionTranslationLoader(ResolutionManager resolutionManager)
        {
            this.resolutionManager = resolutionManager;
        }

        @Override
        @Nonnull
        public Object load(String locale)
        {
            log.debug("Fetch resolution translation cache: {}", locale);
            Collection<Resolution> objects = resolutionManager.getResolutions();
            Map<String, String> map = new HashMap<String, String>();
            for (Resolution resolution : objects)
            {
                String translatedName = resolution.getNameTranslation(locale);
                map.put(resolution.getName(), translatedName);
            }
            return map;
        }
    }

    static class IssueTypeTranslationLoader implements ValueLoader
    {
        private IssueTypeManager issueTypeManager;

        private IssueTypeTranslationLoader(IssueTypeManager issueTypeManager)
        {
            this.issueTypeManager = issueTypeManager;
        }

        @Override
        @Nonnull
        public Object load(String locale)
        {
            log.debug("Fetch issue type translation cache: {}", locale);
            Collection<IssueType> objects = issueTypeManager.getIssueTypes();
            Map<String, String> map = new HashMap<String, String>();
            for (IssueType issueType : objects)
            {
                String translatedName = issueType.getNameTranslation(locale);
                map.put(issueType.getName(), translatedName);
            }
            return map;
        }
    }

    /**
     * Every cache field has to be assigned before resetCaches runs, because resetCaches clears
     * them all. The status-category cache and the lozenge HTML both depend on the same
     * isJira62Plus check.
     */
    public TranslationHelper(@ComponentImport StatusManager statusManager,
                             @ComponentImport PriorityManager priorityManager,
                             @ComponentImport ResolutionManager resolutionManager,
                             @ComponentImport IssueTypeManager issueTypeManager,
                             DelegatingDataManager delegatingDataManager,
                             JiraStatusLozengeRenderer lozengeRenderer,
                             AppUtil appUtil,
                             @ComponentImport LocaleManager localeManager,
                             @ComponentImport I18nHelper.BeanFactory i18nBeanFactory,
                             @ComponentImport JiraAuthenticationContext jiraAuthenticationContext)
    {
        this.statusCache = delegatingDataManager.getAppCacheAsMapOf(STATUS_CACHE_KEY,
                new StatusTranslationLoader(statusManager, lozengeRenderer, appUtil), String.class,
                StatusTranslation.class);
        if (appUtil.isJira62Plus())
        {
            this.statusCategoryCache = (delegatingDataManager.getAppCacheAsMapOf(STATUS_CATEGORY_CACHE_KEY,
                    new StatusCategoryTranslationCache(localeManager, i18nBeanFactory, jiraAuthenticationContext), String.class, String.class));
        }
        this.priorityCache = delegatingDataManager.getAppCacheAsMapOf(PRIORITY_CACHE_KEY,
                new PriorityTranslationLoader(priorityManager), String.class, String.class);
        this.resolutionCache = delegatingDataManager.getAppCacheAsMapOf(RESOLUTION_CACHE_KEY,
                new ResolutionTranslationLoader(resolutionManager), String.class, String.class);
        this.issueTypeCache = delegatingDataManager.getAppCacheAsMapOf(ISSUE_TYPE_CACHE_KEY,
                new IssueTypeTranslationLoader(issueTypeManager), String.class, String.class);
        // Clears whatever is already stored under these keys when the component is built, so
        // lookups through this instance start with empty caches.
        resetCaches();
    }

    private void resetCaches()
    {
        log.debug("Resetting sort/priority translation caches");
        statusCache.clear();
        priorityCache.clear();
        resolutionCache.clear();
        issueTypeCache.clear();
        // The category cache is only created on Jira 6.2 or later, so it may be null here.
        if (statusCategoryCache != null) {
            statusCategoryCache.clear();
        }
    }

    public String translatePriority(String priority, String locale)
    {
        return translateWithCache(priority, locale, priorityCache);
    }

    /**
     * Works like translateWithCache but returns a StatusTranslation. A null status gives null. A
     * null locale, or a name missing from the locale's map, gives a new StatusTranslation that
     * holds the input name and no HTML.
     */
    public StatusTranslation translateStatus(String status, String locale)
    {
        if (status == null)
            return null;

        if (locale == null)
            return new StatusTranslation(status, null);

        // The whole map for the locale is fetched, then the status is looked up in it by its
        // untranslated name.
        Map<String,StatusTranslation> cacheMap = statusCache.get(locale);
        StatusTranslation translation = cacheMap.get(status);
        return (translation != null) ? translation : new StatusTranslation(status, null);
    }

    public String translateStatusCategory(String statusCategory, String locale)
    {
        // When there is no category cache, the input comes back unchanged, including a null input.
        if (statusCategoryCache == null)
        {
            return statusCategory;
        }
        return translateWithCache(statusCategory, locale, statusCategoryCache);
    }

    public String translateResolution(String resolution, String locale)
    {
        return translateWithCache(resolution, locale, resolutionCache);
    }

    public String translateIssueType(String issueType, String locale)
    {
        return translateWithCache(issueType, locale, issueTypeCache);
    }

    /**
     * Shared lookup for the string caches. The order of checks matters: a null value returns null
     * before the locale is checked, and a null locale returns the value untranslated without
     * touching the cache. Example: if the locale's map holds High -> Hoch,
     * translatePriority("High", locale) returns "Hoch", while "Urgent", which is absent from the
     * map, comes back as "Urgent".
     */
    private String translateWithCache(String value, String locale, AppCache<Map<String, String>> cache)
    {
        if (value == null)
            return null;

        if (locale == null)
            return value;

        Map<String,String> cacheMap = cache.get(locale);
        String translation = cacheMap.get(value);
        return (translation != null) ? translation : value;
    }

}
