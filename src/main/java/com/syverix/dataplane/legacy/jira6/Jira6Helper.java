/*
 * Wraps Jira services whose user-facing methods take different user types in different Jira
 * versions, so callers pass an AppUser and get the same result either way. The constructor reads
 * the version flags from AppUtil once. On 7.0 and later, each wrapper calls the injected service
 * directly with an application user. Below 7.0, the constructor resolves Method handles by
 * reflection on the context class loader, and the wrappers later invoke them with the crowd User.
 * The pre-7.0 branches therefore depend on that constructor lookup having succeeded, while the
 * license lookup resolves its methods on each call.
 */
package com.syverix.dataplane.legacy.jira6;

import com.syverix.dataplane.DefaultGroupsHelper;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchQuery;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.search.Collector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class Jira6Helper {
    private static final Logger log = LoggerFactory.getLogger(Jira6Helper.class);

    private SearchService searchService;
    private SearchProvider searchProvider;
    private GroupManager groupManager;
    private TimeZoneManager timeZoneManager;
    private DateTimeFormatter dateTimeFormatter;
    private AutoCompleteJsonGenerator autoCompleteJsonGenerator;
    private GlobalPermissionManager globalPermissionManager;
    private JiraLicenseManager jiraLicenseManager;

    /**
     * Set once from AppUtil in the constructor; jira70Plus chooses between direct calls and
     * reflection in each wrapper, while jira63Plus only chooses between the plural and single
     * license lookup.
     */
    private boolean jira63Plus;
    private boolean jira70Plus;


    /**
     * Reflective handles for the signatures that take a crowd User. They stay null on 7.0 and
     * later, and from the failing lookup onward if the constructor's lookup throws; invoking a
     * null handle throws, and the wrapper rethrows that as IllegalStateException.
     */
    private Method validateQueryMethod;
    private Method parseQueryMethod;
    private Method getGroupNamesForUserMethod;
    private Method getGroupsForUserMethod;
    private Method getTimeZoneForUserMethod;
    private Method forUserMethod;
    private Method getVisibleFieldNamesJsonMethod;
    private Method getVisibleFunctionNamesJsonMethod;

    public Jira6Helper(AppUtil appUtil,
                       @ComponentImport SearchService searchService,
                       @ComponentImport SearchProvider searchProvider,
                       @ComponentImport GroupManager groupManager,
                       @ComponentImport TimeZoneManager timeZoneManager,
                       @ComponentImport com.atlassian.jira.datetime.DateTimeFormatter dateTimeFormatter,
                       @ComponentImport AutoCompleteJsonGenerator autoCompleteJsonGenerator,
                       @ComponentImport GlobalPermissionManager globalPermissionManager,
                       @ComponentImport JiraLicenseManager jiraLicenseManager) {
        this.jira63Plus = appUtil.isJira63Plus();
        this.jira70Plus = appUtil.isJira70Plus();
        this.searchService = searchService;
        this.searchProvider = searchProvider;
        this.groupManager = groupManager;
        this.timeZoneManager = timeZoneManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.autoCompleteJsonGenerator = autoCompleteJsonGenerator;
        this.globalPermissionManager = globalPermissionManager;
        this.jiraLicenseManager = jiraLicenseManager;

        // On 7.0 and later the wrappers never read the Method fields, so the reflective lookup is
        // skipped.
        if (jira70Plus) {
            return;
        }

        // Each handle is looked up by exact parameter types, so getMethod only finds the overload
        // taking a crowd User; a missing overload throws NoSuchMethodException and stops the
        // remaining lookups.
        ClassLoader contextClassLoader=Thread.currentThread().getContextClassLoader();
        try {
            Class searchServiceClass=contextClassLoader.loadClass("com.atlassian.jira.bc.issue.search.SearchService");
            parseQueryMethod=searchServiceClass.getMethod("parseQuery", User.class, String.class);
            validateQueryMethod=searchServiceClass.getMethod("validateQuery", User.class, Query.class);

            Class groupManagerClass=contextClassLoader.loadClass("com.atlassian.jira.security.groups.GroupManager");
            getGroupNamesForUserMethod=groupManagerClass.getMethod("getGroupNamesForUser", User.class);
            getGroupsForUserMethod=groupManagerClass.getMethod("getGroupsForUser", User.class);

            Class timeZoneManagerClass=contextClassLoader.loadClass("com.atlassian.jira.timezone.TimeZoneManager");
            getTimeZoneForUserMethod=timeZoneManagerClass.getMethod("getTimeZoneforUser", User.class);

            Class dateTimeFormatterClass=contextClassLoader.loadClass("com.atlassian.jira.datetime.DateTimeFormatter");
            forUserMethod=dateTimeFormatterClass.getMethod("forUser", User.class);

            Class autoCompleteEneratorClass=contextClassLoader.loadClass("com.atlassian.jira.web.component.jql.AutoCompleteJsonGenerator");
            getVisibleFieldNamesJsonMethod=autoCompleteEneratorClass.getMethod("getVisibleFieldNamesJson", User.class, Locale.class);
            getVisibleFunctionNamesJsonMethod=autoCompleteEneratorClass.getMethod("getVisibleFunctionNamesJson", User.class, Locale.class);
        } catch (Throwable ex) {
            log.error("Could not establish Jira 6.x reflection targets", ex);
        }
    }

    /**
     * Has no pre-7.0 path: it always reads the application user from the context and converts it.
     */
    public AppUser queryCreationContextGetUser(QueryCreationContext creationContext) {
        return AppUser.toAppUser(creationContext.getApplicationUser());
    }

    /**
     * Parses JQL text for the searcher. On the reflective path any failure, including an exception
     * thrown by parseQuery itself and wrapped in InvocationTargetException, becomes
     * IllegalStateException with the original as its cause.
     */
    public SearchService.ParseResult searchServiceParseQuery(AppUser searcher, String input) {

        if(jira70Plus) {
            return searchService.parseQuery(AppUser.toApplicationUser(searcher), input);
        } else {
            try {
                return (SearchService.ParseResult) this.parseQueryMethod.invoke(this.searchService, AppUser.toUser(searcher), input);
            } catch (Throwable t) {
                throw new IllegalStateException("Could not parseQuery due to reflection error", t);
            }
        }
    }

    /**
     * Validates an already parsed Query for the searcher and returns the MessageSet; it uses the
     * same direct-or-reflective dispatch and error wrapping as the parse method.
     */
    public MessageSet searchServiceValidateQuery(AppUser searcher, Query query){
        if(jira70Plus) {
            return searchService.validateQuery(AppUser.toApplicationUser(searcher), query);
        } else {
            try {
                return (MessageSet) this.validateQueryMethod.invoke(this.searchService, AppUser.toUser(searcher), query);
            } catch (Throwable t) {
                throw new IllegalStateException("Could not validateQuery due to reflection error", t);
            }
        }
    }
    /**
     * Has no version branch: it always builds a SearchQuery with the application user and streams
     * hits into the given Lucene collector, and SearchException from the provider propagates to
     * the caller.
     */
    public void searchProviderSearch(Query query, AppUser searcher, Collector collector) throws SearchException {
        searchProvider.search(SearchQuery.create(query, AppUser.toApplicationUser(searcher)), collector);
    }

    /**
     * Returns the names of the searcher's groups, through the direct call on 7.0 and later or the
     * reflective handle otherwise.
     */
    public Collection<String> getGroupNamesForUser(AppUser searcher){
        if(jira70Plus) {
            return groupManager.getGroupNamesForUser(AppUser.toApplicationUser(searcher));
        } else {
            try {
                return (Collection<String>) this.getGroupNamesForUserMethod.invoke(this.groupManager, AppUser.toUser(searcher));
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getGroupNamesForUser due to reflection error", t);
            }
        }
    }

    /**
     * A null user short-circuits to an empty immutable list before either path, so neither the
     * service nor the AppUser conversion sees null.
     */
    public Collection<Group> getGroupsForUser(AppUser user) {
        if(user==null)
            return Collections.emptyList();

        if(jira70Plus) {
            return groupManager.getGroupsForUser(AppUser.toApplicationUser(user));
        } else {
            try {
                return (Collection<Group>) this.getGroupsForUserMethod.invoke(this.groupManager, AppUser.toUser(user));
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getGroupsForUser due to reflection error", t);
            }
        }
    }

    /**
     * The service method name is spelled getTimeZoneforUser with a lowercase f on both paths, and
     * the reflective lookup must match that spelling exactly.
     */
    public TimeZone getUserTimeZone(AppUser searcher){
        if(jira70Plus) {
            return timeZoneManager.getTimeZoneforUser(AppUser.toApplicationUser(searcher));
        } else {
            try {
                return (TimeZone) this.getTimeZoneForUserMethod.invoke(this.timeZoneManager, AppUser.toUser(searcher));
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getUserTimeZone due to reflection error", t);
            }
        }
    }

    /**
     * Returns the injected formatter specialised to the searcher through forUser.
     */
    public DateTimeFormatter getUserDateTimeFormatter(AppUser searcher){
        if(jira70Plus) {
            return dateTimeFormatter.forUser(AppUser.toApplicationUser(searcher));
        } else {
            try {
                return (DateTimeFormatter) this.forUserMethod.invoke(this.dateTimeFormatter, AppUser.toUser(searcher));
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getUserDateTimeFormatter due to reflection error", t);
            }
        }
    }

    /**
     * Returns the JQL autocomplete field-name JSON visible to the searcher in the given locale, as
     * a raw string.
     */
    public String getVisibleFieldNamesJson(AppUser searcher, Locale locale){
        if(jira70Plus) {
            return autoCompleteJsonGenerator.getVisibleFieldNamesJson(AppUser.toApplicationUser(searcher), locale);
        } else {
            try {
                return (String) this.getVisibleFieldNamesJsonMethod.invoke(this.autoCompleteJsonGenerator, AppUser.toUser(searcher), locale);
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getVisibleFieldNamesJson due to reflection error", t);
            }
        }
    }

    /**
     * Same as the field-name variant, but for JQL function names.
     */
    public String getVisibleFunctionNamesJson(AppUser searcher, Locale locale){
        if(jira70Plus) {
            return autoCompleteJsonGenerator.getVisibleFunctionNamesJson(AppUser.toApplicationUser(searcher), locale);
        } else {
            try {
                return (String) this.getVisibleFunctionNamesJsonMethod.invoke(this.autoCompleteJsonGenerator, AppUser.toUser(searcher), locale);
            } catch (Throwable t) {
                throw new IllegalStateException("Could not getVisibleFunctionNamesJson due to reflection error", t);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public Collection<String> getApplicationUseGroups() {
        // The application default groups are used only on 7.0 and later with roles enabled;
        // otherwise, including on every pre-7.0 Jira, the permission manager's group list is
        // returned.
        if(jira70Plus && DefaultGroupsHelper.rolesEnabled()) {
            return DefaultGroupsHelper.getDefaultGroupNames();
        } else {
            // 1 is the global "use" permission
            return globalPermissionManager.getGroupNames(1);
        }
    }

    /**
     * Looks up the license method by name on the manager's runtime class on each call. On 6.3 and
     * later it returns every license; older versions wrap the single license in a one-element
     * list.
     */
    public Iterable<LicenseDetails> getJiraLicenseDetails() {
        try {
            if(jira63Plus) {
                Method getLicensesMethod = jiraLicenseManager.getClass().getMethod("getLicenses");
                return (Iterable<LicenseDetails>) getLicensesMethod.invoke(jiraLicenseManager);
            } else {
                Method getLicenseMethod = jiraLicenseManager.getClass().getMethod("getLicense");
                LicenseDetails license = (LicenseDetails) getLicenseMethod.invoke(jiraLicenseManager);
                return Collections.singletonList(license);
            }
        } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException ex) {
            log.warn("Error fetching Jira license data", ex);
            return Collections.emptyList();
        }
    }
}
