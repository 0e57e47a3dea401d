// Stand-in for the host's API (Jira): an item of a field layout.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldLayoutItem {
    CustomField getOrderableField();
}
