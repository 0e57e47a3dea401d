// Stand-in for the host's API (Jira): the manager of the project permissions.
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Declares only four of the host interface's permission methods; Jira's PermissionManager has many
 * more.
 */
public interface PermissionManager {
    boolean hasPermission(int permissionId, Issue issue, ApplicationUser user);

    boolean hasPermission(int permissionId, Project project, ApplicationUser user);

    Collection<Project> getProjects(int permissionId, ApplicationUser user);

    Collection<Project> getProjects(int permissionId, ApplicationUser user, ProjectCategory projectCategory);
}
