// Stand-in for the host's API (Jira): static access to the host's components.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.DurationUtils;
import java.util.function.Function;

public final class ComponentAccessor {
    private static volatile Function<Class<?>, Object> lookup;

    private ComponentAccessor() {
    }

    /**
     * Here one plain lookup function answers every component call, where Jira sets the accessor up
     * with its own worker.
     */
    public static void initialise(Function<Class<?>, Object> lookup) {
        ComponentAccessor.lookup = lookup;
    }

    public static <T> T getComponent(Class<T> type) {
        Function<Class<?>, Object> current = lookup;
        if (current == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised");
        }
        return type.cast(current.apply(type));
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static DurationUtils getJiraDurationUtils() {
        return getComponent(DurationUtils.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }
}
