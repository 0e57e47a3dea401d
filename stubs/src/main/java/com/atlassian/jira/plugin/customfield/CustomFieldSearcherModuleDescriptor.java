// Stand-in for the host's API (Jira): the module descriptor of a custom field searcher.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldSearcherModuleDescriptor {
    String getStatHtml(CustomField customField, Object value, String urlPrefix);
}
