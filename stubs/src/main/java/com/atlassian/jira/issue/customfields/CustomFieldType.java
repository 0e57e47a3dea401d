// Stand-in for the host's API (Jira): a custom field type.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

/**
 * Unlike Jira's generic CustomFieldType<T, S>, this stub is not generic.
 */
public interface CustomFieldType {
    String getKey();

    String getChangelogString(CustomField field, Object value);

    String getChangelogValue(CustomField field, Object value);

    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
