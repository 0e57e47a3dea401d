// Stand-in for the host's API (Jira): a project category.
package com.atlassian.jira.project;

public interface ProjectCategory {
    Long getId();

    String getName();
}
