/*
 * Central entry for user context. It reads and sets the logged-in user through the authentication
 * context, finds users by key or name through the user manager, and resolves a user's locale, time
 * zone and date-time formatter. Each user it returns is wrapped as an AppUser, or is null when the
 * platform finds none. Time zone and formatter come from Jira6Helper, while a given user's locale
 * comes from the locale manager. It also adds certain user and group implementation classes to an
 * allowed-class set, but only those that can be loaded.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.legacy.jira6.Jira6Helper;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AppUserManager {
    private static final Logger logger = LoggerFactory.getLogger(AppUserManager.class);

    private JiraAuthenticationContext jiraAuthenticationContext;
    private UserManager userManager;
    private LocaleManager localeManager;
    private Jira6Helper jira6Helper;

    public AppUserManager(
            AppUtil appUtil,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            @ComponentImport LocaleManager localeManager,
            Jira6Helper jira6Helper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.localeManager = localeManager;
        this.jira6Helper = jira6Helper;
    }

    /**
     * Reads the locale of the current request from the authentication context, not from the locale
     * manager that getUserLocale uses.
     */
    public Locale getCurrentUserLocale() {
        return jiraAuthenticationContext.getLocale();
    }

    public TimeZone getCurrentUserTimeZone() {
        return getUserTimeZone(getCurrentUser());
    }

    public TimeZone getUserTimeZone(AppUser appUser) {
        return jira6Helper.getUserTimeZone(appUser);
    }

    public Locale getUserLocale(AppUser appUser) {
        return localeManager.getLocaleFor(AppUser.toApplicationUser(appUser));
    }

    public DateTimeFormatter getCurrentUserDateTimeFormatter() {
        return getUserDateTimeFormatter(getCurrentUser());
    }

    public DateTimeFormatter getUserDateTimeFormatter(AppUser appUser) {
        return jira6Helper.getUserDateTimeFormatter(appUser);
    }

    public AppUser getUserByKey(String userKey) {
        return AppUser.toAppUser(userManager.getUserByKey(userKey));
    }

    public AppUser getUserByUserName(String userName) {
        return AppUser.toAppUser(userManager.getUserByName(userName));
    }

    /**
     * Null when the context holds no user, because toAppUser maps null to null; the current-user
     * time zone and formatter methods then pass that null on to Jira6Helper.
     */
    public AppUser getCurrentUser() {
        return AppUser.toAppUser(jiraAuthenticationContext.getUser());
    }

    /**
     * Passing null logs the user out of the context instead of setting a null user.
     */
    public void setCurrentUser(AppUser appUser) {
        if (appUser != null)
            jiraAuthenticationContext.setLoggedInUser(AppUser.toApplicationUser(appUser));
        else
            jiraAuthenticationContext.clearLoggedInUser();
    }

    public void populateUserClasses(Set<Class<?>> importClasses, Set<Class<?>> allowedClasses) {
        // user and group implementation classes, added only when present on the classpath
        addAllowedClass(allowedClasses, "com.atlassian.jira.user.BridgedDirectoryUser");
        addAllowedClass(allowedClasses, "com.atlassian.crowd.embedded.ofbiz.OfBizUser");
        addAllowedClass(allowedClasses, "com.atlassian.crowd.embedded.impl.ImmutableGroup");
    }

    private static void addAllowedClass(Set<Class<?>> set, String className) {
        try {
            set.add(ClassLoaderUtils.loadClass(className, AppUserManager.class));
        } catch (ClassNotFoundException ignore) {
            // ignored
        }
    }
}
