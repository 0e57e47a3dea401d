// Stand-in for the host's API (Jira): an option of a select custom field, loaded on demand.
package com.atlassian.jira.issue.customfields.option;

public class LazyLoadedOption implements Option {
}
