// Stand-in for the host's API (Jira): the request context handed to web conditions.
package com.atlassian.jira.plugin.webfragment.model;

public interface JiraHelper {
}
