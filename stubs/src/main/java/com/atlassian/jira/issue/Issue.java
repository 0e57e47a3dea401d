// Stand-in for the host's API (Jira): an issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;

public interface Issue {
    Long getId();

    String getKey();

    Resolution getResolutionObject();

    Object getCustomFieldValue(CustomField customField);
}
