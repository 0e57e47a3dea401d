// Stand-in for the host's API (Jira): a custom field type that provides REST (JSON) data.
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public interface RestAwareCustomFieldType {
    FieldJsonRepresentation getJsonFromIssue(CustomField field, Issue issue, boolean renderedVersionRequested,
            FieldLayoutItem fieldLayoutItem);

    interface FieldJsonRepresentation {
        JsonData getStandardData();
    }

    interface JsonData {
        Object getData();
    }
}
