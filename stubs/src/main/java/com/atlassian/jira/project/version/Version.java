// Stand-in for the host's API (Jira): a version of a project.
package com.atlassian.jira.project.version;

public interface Version {
}
