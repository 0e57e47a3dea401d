/*
 * Answers permission and group questions for an AppUser. It unwraps the AppUser to the platform
 * ApplicationUser and delegates to the global and project permission managers, while Jira6Helper
 * handles group lookups by user and the groups behind the USE permission. Permissions are passed
 * as plain int codes, and checks return a boxed Boolean.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.legacy.jira6.Jira6Helper;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class AppPermissionsAndGroupsManager {
    private GlobalPermissionManager globalPermissionManager;
    private PermissionManager permissionManager;
    private Jira6Helper jira6Helper;

    /**
     * Every collaborator is required; construction fails with a NullPointerException if one is
     * null.
     */
    public AppPermissionsAndGroupsManager(
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            @ComponentImport PermissionManager permissionManager,
            Jira6Helper jira6Helper) {
        this.globalPermissionManager = Objects.requireNonNull(globalPermissionManager);
        this.permissionManager = Objects.requireNonNull(permissionManager);
        this.jira6Helper = Objects.requireNonNull(jira6Helper);
    }

    /**
     * A null AppUser becomes a null ApplicationUser and is handed to the platform as is.
     */
    public Boolean hasGlobalPermission(int permissions, AppUser user) {
        return globalPermissionManager.hasPermission(permissions, AppUser.toApplicationUser(user));
    }

    public Boolean hasPermission(int permission, Issue issue, AppUser user) {
        return permissionManager.hasPermission(permission, issue, AppUser.toApplicationUser(user));
    }

    public Boolean hasPermission(int permission, Project project, AppUser user) {
        return permissionManager.hasPermission(permission, project, AppUser.toApplicationUser(user));
    }

    /**
     * True when the user holds the permission in at least one project of the category. For
     * example, if the permission is granted in one of three category projects, the list has size 1
     * and 1 > 0 gives true; if it is granted in none, size 0 gives false.
     */
    public Boolean hasPermission(int permission, ProjectCategory projectCategory, AppUser user) {
        return permissionManager.getProjects(permission, AppUser.toApplicationUser(user), projectCategory).size() > 0;
    }

    public Collection<String> getGroupNames(int permission) {
        // the USE permission (1) is resolved through the application use groups
        if (permission == 1) {
            return jira6Helper.getApplicationUseGroups();
        }

        return globalPermissionManager.getGroupNames(permission);
    }

    /**
     * Both user-group lookups pass the AppUser itself to Jira6Helper, not the unwrapped platform
     * user.
     */
    public Collection<String> getGroupNamesForUser(AppUser user) {
        return jira6Helper.getGroupNamesForUser(user);
    }

    public Collection<Group> getGroupsForUser(AppUser user) {
        return jira6Helper.getGroupsForUser(user);
    }

    public Collection<Project> getProjectObjects(int permission, AppUser user) {
        return permissionManager.getProjects(permission, AppUser.toApplicationUser(user));
    }

}
