// Stand-in for the host's API (Jira): a project.
package com.atlassian.jira.project;

public interface Project {
    Long getId();

    String getKey();

    String getName();
}
