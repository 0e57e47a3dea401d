// Stand-in for the host's API (Jira): the date range custom field searcher.
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;

public interface DateRangeSearcher extends CustomFieldSearcher {
}
