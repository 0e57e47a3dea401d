// Stand-in for the host's API (Jira): a field option.
package com.atlassian.jira.issue.fields.option;

public interface Option {
}
