// Stand-in for the host's API (Jira): an editable field layout.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.CustomField;

public interface EditableFieldLayout {
    FieldLayoutItem getFieldLayoutItem(CustomField field);
}
