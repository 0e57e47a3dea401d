// Stand-in for the host's API (Jira): the field layout manager.
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutManager {
    EditableFieldLayout getEditableFieldLayout(Long id);
}
