// Stand-in for the host's API (Jira): a field layout.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(CustomField field);
}
