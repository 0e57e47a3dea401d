// Stand-in for the host's API (Jira): tells which fields are hidden for which projects and issue types.
package com.atlassian.jira.web;

public interface FieldVisibilityManager {
}
