// Stand-in for the host's API (Jira): one page of the result of a search for shared entities.
package com.atlassian.jira.sharing.search;

import java.util.List;

public interface SharedEntitySearchResult<E> {
    List<E> getResults();

    int getTotalResultCount();
}
