/*
 * Gathers the names of the default groups of the CORE, SOFTWARE and SERVICE_DESK applications into
 * a single set. Both static methods share a role manager that is looked up lazily from
 * ComponentAccessor and cached in a static field.
 */
package com.syverix.dataplane;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class DefaultGroupsHelper {

    private static ApplicationRoleManager roleManager = null;

    /**
     * Looked up on first use; if the lookup gives null, the next call tries again.
     */
    private static ApplicationRoleManager getRoleManager()
    {
        if (roleManager != null) {
            return roleManager;
        } else {
            roleManager = ComponentAccessor.getComponent(ApplicationRoleManager.class);
            return roleManager;
        }
    }

    public static Collection<String> getDefaultGroupNames() {
        // A set, so a group that is default for more than one application appears once.
        HashSet<String> groups = new HashSet<String>();
        addDefaultGroups(groups, ApplicationKeys.CORE);
        addDefaultGroups(groups, ApplicationKeys.SOFTWARE);
        addDefaultGroups(groups, ApplicationKeys.SERVICE_DESK);
        return groups;
    }

    public static boolean rolesEnabled() {
        return getRoleManager().rolesEnabled();
    }

    private static void addDefaultGroups(Set<String> groups, ApplicationKey key) {
        for (Group g : getRoleManager().getDefaultGroups(key)) {
            groups.add(g.getName());
        }
    }

}
