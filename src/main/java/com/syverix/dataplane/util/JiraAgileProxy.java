/*
 * Calls Jira Agile services entirely through reflection. findModule locates a service as the
 * single module of a given class in the plugin keyed com.pyxis.greenhopper.jira. Each public
 * method then switches the thread context class loader to the service's loader and tries the
 * ApplicationUser method signature, falling back to the User one. It wraps the ServiceOutcome
 * result in OutcomeWrapper and ErrorCollectionWrapper to test for failure. Failures end in null or
 * an empty list rather than an exception, and the context loader is restored in finally.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.NamedItem;
import com.syverix.dataplane.Profiler;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class that interfaces with Jira Agile.
 */
@Component
public class JiraAgileProxy {
    private static final Logger log = LoggerFactory.getLogger(JiraAgileProxy.class);

    private PluginAccessor pluginAccessor;
    private SearchService searchService;

    /**
     * Constructor.
     * @param pluginAccessor Plugin Accessor
     * @param searchService JIRA's Search Service
     */
    public JiraAgileProxy(@ComponentImport PluginAccessor pluginAccessor, @ComponentImport SearchService searchService) {
        this.pluginAccessor = pluginAccessor;
        this.searchService = searchService;
    }

    /**
     * Find a singleton module from Agile by class name, or null if not found.
     * @param className Module class name
     * @return Module instance, or null if not found.
     */
    private Object findModule(String className) {
        // Null here means the plugin is not present, and the caller then gets null.
        Plugin greenhopper = pluginAccessor.getPlugin("com.pyxis.greenhopper.jira");
        if (greenhopper == null) {
            return null;
        }

        try {
            // The class is loaded through the Agile plugin's own class loader because descriptors
            // are matched against that class object; exactly one matching descriptor is required,
            // and zero or several give null.
            List<? extends ModuleDescriptor<?>> descs = greenhopper.getModuleDescriptorsByModuleClass(greenhopper.getClassLoader().loadClass(className));
            if (descs != null && descs.size() == 1) {
                return descs.get(0).getModule();
            } else {
                return null;
            }
        } catch (Throwable e) {
            // Any failure, including a class that the installed Agile lacks, yields null rather
            // than an exception.
            return null;
        }
    }

    /**
     * Each lookup runs on every call; nothing is cached here.
     */
    private Object getRapidViewService() {
        return findModule("com.atlassian.greenhopper.service.rapid.view.RapidViewService");
    }

    private Object getRapidViewQueryService() {
        return findModule("com.atlassian.greenhopper.service.rapid.RapidViewQueryService");
    }

    private Object getSprintService() {
        return findModule("com.atlassian.greenhopper.service.sprint.SprintService");
    }

    /**
     * Get the query for a rapid view and the specified user.
     * @param user The user
     * @param rapidView the rapid view object
     * @return the query, or null
     */
    public String getQueryForRapidView(AppUser user, Object rapidView) {
        Object rapidViewQueryService = getRapidViewQueryService();
        if (rapidViewQueryService == null) {
            return null;
        }

        // The context class loader is set to Agile's loader for the reflective calls and restored
        // in finally, even on an early return.
        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = rapidViewQueryService.getClass().getClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(cl);

            Class<?> rapidViewQueryServiceClass = cl.loadClass("com.atlassian.greenhopper.service.rapid.RapidViewQueryService");
            Class<?> rapidViewClass = cl.loadClass("com.atlassian.greenhopper.model.rapid.RapidView");

            Object rawOutcome = null;
            try {
                ApplicationUser appUser = AppUser.toApplicationUser(user);
                // The ApplicationUser signature is tried first; when it is absent the User variant
                // is tried, and if that is missing too the outer catch is reached.
                Method mtd = rapidViewQueryServiceClass.getMethod("getPlanModeIssuesQuery", ApplicationUser.class, rapidViewClass);
                rawOutcome = mtd.invoke(rapidViewQueryService, appUser, rapidView);
            } catch (NoSuchMethodException e) {
                User usr = AppUser.toUser(user);
                Method mtd = rapidViewQueryServiceClass.getMethod("getPlanModeIssuesQuery", User.class, rapidViewClass);
                rawOutcome = mtd.invoke(rapidViewQueryService, usr, rapidView);
            }
            // A null outcome and errors reported by Agile both make the wrapper report failure.
            OutcomeWrapper outcome = new OutcomeWrapper(cl, rawOutcome);

            if (outcome.isFailed()) {
                return null;
            }

            Query oldQuery = (Query) outcome.getValue();
            // Keeps the board's query but clears its ORDER BY clause before rendering it as a JQL
            // string.
            Query query = JqlQueryBuilder.newBuilder(oldQuery).orderBy().clear().buildQuery();
            String queryString = searchService.getJqlString(query);
            return queryString;
        } catch (Throwable e) {
            // Any reflective or cast failure gives null; rapidView is only described at debug
            // level.
            if (log.isDebugEnabled()) {
                log.debug("Could not get query for Jira Agile board {}", rapidView.toString());
            }
            return null;
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
    }

    /**
     * Get the list of rapid views.
     * @param user The user to run the query as
     * @return List of named items for boards.
     */
    public List<NamedItem> getRapidViews(AppUser user) {
        // Created first so that every failure path returns this list, empty or partly filled,
        // never null.
        List<NamedItem> views = new ArrayList<NamedItem>();

        Object svc = getRapidViewService();
        if (svc == null) {
            return views;
        }

        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = svc.getClass().getClassLoader();

        // Profiler sections are nested: an outer one for the whole call and inner ones for
        // fetching and for converting.
        Profiler.startSection("report", "JiraAgileProxy:getRapidViews");

        try {
            Thread.currentThread().setContextClassLoader(cl);

            Profiler.startSection("report", "JiraAgileProxy:getRapidViews:getViews");

            // Get the rapid views
            Class<?> rapidViewServiceClass = cl.loadClass("com.atlassian.greenhopper.service.rapid.view.RapidViewService");
            Class<?> rapidViewClass = cl.loadClass("com.atlassian.greenhopper.model.rapid.RapidView");
            // The getter methods are resolved once here and reused for every board in the loop.
            Method getIdMethod = rapidViewClass.getMethod("getId");
            Method getNameMethod = rapidViewClass.getMethod("getName");
            Method getFilterIdMethod = rapidViewClass.getMethod("getSavedFilterId");

            Object rawViews = null;
            OutcomeWrapper outcome;

            // Get the rapid views. Varies by version of Agile.
            try {
                // Three signatures are tried in turn: ApplicationUser, then User, then an older
                // form taking User plus an ErrorCollection.
                ApplicationUser appUser = AppUser.toApplicationUser(user);
                Method mtd = rapidViewServiceClass.getMethod("getRapidViews", ApplicationUser.class);
                rawViews = mtd.invoke(svc, appUser);
                outcome = new OutcomeWrapper(cl, rawViews);
            } catch (NoSuchMethodException e) {
                User usr = AppUser.toUser(user);
                try {
                    Method mtd = rapidViewServiceClass.getMethod("getRapidViews", User.class);
                    rawViews = mtd.invoke(svc, usr);
                    outcome = new OutcomeWrapper(cl, rawViews);
                } catch (NoSuchMethodException e2) {
                    // Older API that fills in a passed error collection
                    Class<?> errorCollectionClass = cl.loadClass("com.atlassian.greenhopper.model.validation.ErrorCollection");
                    // The older form returns a plain list and reports its errors into a collection
                    // that the caller supplies, so one is created by reflection and wrapped with
                    // the list through the three-argument OutcomeWrapper.
                    Object errorCollection = errorCollectionClass.newInstance();
                    Method mtd = rapidViewServiceClass.getMethod("getRapidViews", User.class, errorCollectionClass);
                    rawViews = (List<?>) mtd.invoke(svc, usr, errorCollection);
                    outcome = new OutcomeWrapper(cl, rawViews, errorCollection);
                }
            }

            Profiler.endSection("report", "JiraAgileProxy:getRapidViews:getViews");

            if (outcome.isFailed()) {
                log.debug("Could not retrieve Jira Agile boards: {}", outcome.describeErrors());
                return views;
            }

            // A null list is tolerated and yields an empty result.
            List<?> newRawViews = (List<?>) outcome.getValue();

            Profiler.startSection("report", "JiraAgileProxy:getRapidViews:convertViewsToQueries");

            // Convert the rapid views to named items
            if (newRawViews != null) {
                for (Object view : newRawViews) {
                    if (view == null) {
                        continue;
                    }
                    // Boards without a saved filter are skipped, so the result can hold fewer
                    // items than Agile returned.
                    Long filterId = (Long) getFilterIdMethod.invoke(view);
                    if (filterId == null) {
                        // Skip boards without a saved filter
                        continue;
                    }
                    long id = (Long) getIdMethod.invoke(view);
                    String viewName = (String) getNameMethod.invoke(view);
                    // The native board object is kept in the item alongside its id and name.
                    views.add (new NamedItem(id, viewName, view));
                }
            }

            Profiler.endSection("report", "JiraAgileProxy:getRapidViews:convertViewsToQueries");
        } catch (Throwable e) {
            // The failure is logged as a warning, and any boards added before it are still
            // returned.
            log.warn("Could not retrieve Jira Software (Agile) boards. Dataplane is not compatible with this version of Jira Software.");
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }

        Profiler.endSection("report", "JiraAgileProxy:getRapidViews");
        return views;
    }

    /**
     * Fetch a list of sprints.
     * @param user The user to fetch the sprints as
     * @param searchQuery The name of the sprint to search
     * @param maxResults Max number of sprints to return
     * @param excludeCompleted Exclude completed sprints
     * @return List of sprints.
     */
    public List<Sprint> getSprints(AppUser user, String searchQuery, int maxResults,
                               boolean excludeCompleted) {
        // Without the sprint service, an empty immutable list is returned.
        Object svc = getSprintService();
        if (svc == null) {
            return Collections.emptyList();
        }

        ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
        ClassLoader cl = svc.getClass().getClassLoader();

        try {
            Thread.currentThread().setContextClassLoader(cl);

            // Set up the outcome
            Class<?> sprintServiceClass = cl.loadClass("com.atlassian.greenhopper.service.sprint.SprintService");

            Object rawOutcome = null;
            try {
                ApplicationUser appUser = AppUser.toApplicationUser(user);
                // The search text, result limit and completed-sprint flag are passed through
                // unchanged.
                Method mtd = sprintServiceClass.getMethod("findSprintsByName", ApplicationUser.class, String.class, int.class, boolean.class);
                rawOutcome = mtd.invoke(svc, appUser, searchQuery, maxResults, excludeCompleted);
            } catch (NoSuchMethodException e) {
                User usr = AppUser.toUser(user);
                try {
                    Method mtd = sprintServiceClass.getMethod("findSprintsByName", User.class, String.class, int.class, boolean.class);
                    rawOutcome = mtd.invoke(svc, usr, searchQuery, maxResults, excludeCompleted);
                } catch (NoSuchMethodException e2) {
                    // No usable method; the null outcome is treated as a failure below.
                }
            }

            OutcomeWrapper wrappedOutcome = new OutcomeWrapper(cl, rawOutcome);
            if (wrappedOutcome.isFailed()) {
                log.debug("Could not get list of sprints: {}", wrappedOutcome.describeErrors());
                return Collections.emptyList();
            }
            // Sprint.fromNativeSprints converts the native collection using Agile's class loader.
            return Sprint.fromNativeSprints(cl, (Collection<?>) wrappedOutcome.getValue());
        } catch (Throwable e) {
            // Failures end in the empty list returned after finally restores the class loader.
            log.warn("Could not retrieve Jira Agile boards. Dataplane is not compatible with this Jira Agile version.");
        } finally {
            Thread.currentThread().setContextClassLoader(oldCl);
        }
        return Collections.emptyList();
    }

    /**
     * Wrap an outcome from Jira Agile.
     */
    class OutcomeWrapper {
        /**
         * value and errors stay null when construction fails, and failed records that case.
         */
        private Object value;
        private ErrorCollectionWrapper errors;
        private boolean failed;

        /**
         * Constructor.
         * @param cl Class loader to use
         * @param obj Agile object to wrap.
         */
        public OutcomeWrapper(ClassLoader cl, Object obj) {
            value = null;
            errors = null;

            try {
                // ServiceOutcome is loaded from Agile's loader; its getters are resolved before
                // obj is checked, so a missing class or method also counts as failure.
                Class<?> outcomeClass = cl.loadClass("com.atlassian.greenhopper.service.ServiceOutcome");
                Method getValueMethod = outcomeClass.getMethod("getValue");
                Method getErrorsMethod = outcomeClass.getMethod("getErrors");

                if (obj == null) {
                    failed = true;
                } else {
                    this.value = getValueMethod.invoke(obj);
                    this.errors = new ErrorCollectionWrapper(cl, getErrorsMethod.invoke(obj));
                    failed = false;
                }
            } catch (NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException | ClassNotFoundException e) {
                failed = true;
            }
        }

        /**
         * Alternate constructor when we manually constructed a list
         * @param cl Classloader to use
         * @param value Value
         * @param obj Error collection
         */
        public OutcomeWrapper(ClassLoader cl, Object value, Object obj) {
            // Used for the older API, whose list is the value itself; success then depends only on
            // the supplied error collection.
            this.value = value;
            this.errors = new ErrorCollectionWrapper(cl, obj);
            this.failed = false;
        }

        /**
         * Get the value.
         * @return value, or null
         */
        public Object getValue() {
            return value;
        }

        /**
         * True if the request failed, false otherwise.
         * @return true, or false
         */
        public boolean isFailed() {
            // failed is tested first, and the short-circuit matters: errors is null whenever the
            // first constructor set failed.
            return failed || errors.hasInternalErrors()
                    || errors.hasErrors() || errors.hasGlobalErrors();
        }

        /**
         * Reports only the three flags, not Agile's messages.
         */
        public String describeErrors() {
            return errors.toString();
        }
    }

    /**
     * Wrap an error collection.
     */
    class ErrorCollectionWrapper {
        private boolean hasErrors;
        private boolean hasGlobalErrors;
        private boolean hasInternalErrors;

        /**
         * Constructor.
         *
         * @param cl  Class loader to use (from Agile)
         * @param obj Object to wrap.
         */
        public ErrorCollectionWrapper(ClassLoader cl, Object obj) {
            try {
                // obj must be a non-null Agile ErrorCollection; a null obj makes invoke throw
                // NullPointerException, which is not among the caught types.
                Class<?> vclass = cl.loadClass("com.atlassian.greenhopper.model.validation.ErrorCollection");

                Method hasErrorsM = vclass.getMethod("hasErrors");
                Method hasGlobalErrorsM = vclass.getMethod("hasGlobalErrors");

                // The Boolean results are unboxed; hasInternalErrors stays false on success.
                hasErrors = (Boolean) hasErrorsM.invoke(obj);
                hasGlobalErrors = (Boolean) hasGlobalErrorsM.invoke(obj);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
                // Any reflection failure sets all three flags, so isFailed reports failure.
                hasInternalErrors = true;
                hasErrors = true;
                hasGlobalErrors = true;
            }
        }

        public boolean hasErrors() {
            return hasErrors;
        }

        public boolean hasGlobalErrors() {
            return hasGlobalErrors;
        }

        public boolean hasInternalErrors() {
            return hasInternalErrors;
        }

        @Override
        public String toString() {
            // Names itself AppErrorCollection and shows only the flag values.
            return "AppErrorCollection{" +
                    "hasErrors=" + hasErrors +
                    ", hasGlobalErrors=" + hasGlobalErrors +
                    ", hasInternalErrors=" + hasInternalErrors +
                    '}';
        }
    }
}
