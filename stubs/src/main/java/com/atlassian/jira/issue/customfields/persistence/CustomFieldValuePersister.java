// Stand-in for the host's API (Jira): the custom field value persister.
package com.atlassian.jira.issue.customfields.persistence;

public interface CustomFieldValuePersister {
}
