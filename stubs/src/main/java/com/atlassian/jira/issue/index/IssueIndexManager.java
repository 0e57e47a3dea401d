// Stand-in for the host's API (Jira): the issue index manager.
package com.atlassian.jira.issue.index;

import org.apache.lucene.search.IndexSearcher;

public interface IssueIndexManager {
    IndexSearcher getIssueSearcher();
}
