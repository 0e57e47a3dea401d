// Stand-in for the host's API (Jira): the JQL search service.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;

public interface SearchService {
    ParseResult parseQuery(ApplicationUser searcher, String query);

    MessageSet validateQuery(ApplicationUser searcher, Query query);

    String getJqlString(Query query);

    interface ParseResult {
        boolean isValid();

        MessageSet getErrors();

        Query getQuery();
    }
}
