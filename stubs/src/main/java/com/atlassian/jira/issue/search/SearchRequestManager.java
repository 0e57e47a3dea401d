// Stand-in for the host's API (Jira): the saved search (filter) manager.
package com.atlassian.jira.issue.search;

public interface SearchRequestManager {
    SearchRequest getSearchRequestById(Long id);
}
