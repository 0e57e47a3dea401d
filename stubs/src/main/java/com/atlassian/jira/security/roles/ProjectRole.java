// Stand-in for the host's API (Jira): a project role.
package com.atlassian.jira.security.roles;

public interface ProjectRole {
}
