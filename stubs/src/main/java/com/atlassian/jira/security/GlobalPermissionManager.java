// Stand-in for the host's API (Jira): the manager of the global permissions.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GlobalPermissionManager {
    boolean hasPermission(int permissionId, ApplicationUser user);

    Collection<String> getGroupNames(int permissionId);
}
