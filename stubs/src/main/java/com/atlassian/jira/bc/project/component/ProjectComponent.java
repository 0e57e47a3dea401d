// Stand-in for the host's API (Jira): a project component.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {
}
