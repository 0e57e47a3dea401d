// Stand-in for the host's API (Jira): a custom field searcher.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    CustomFieldSearcherModuleDescriptor getDescriptor();
}
