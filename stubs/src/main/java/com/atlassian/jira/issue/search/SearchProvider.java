// Stand-in for the host's API (Jira): the search provider.
package com.atlassian.jira.issue.search;

import org.apache.lucene.search.Collector;

public interface SearchProvider {
    void search(SearchQuery searchQuery, Collector collector) throws SearchException;
}
