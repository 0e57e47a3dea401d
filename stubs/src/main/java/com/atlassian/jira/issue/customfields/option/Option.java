// Stand-in for the host's API (Jira): an option of a select custom field.
package com.atlassian.jira.issue.customfields.option;

public interface Option {
}
