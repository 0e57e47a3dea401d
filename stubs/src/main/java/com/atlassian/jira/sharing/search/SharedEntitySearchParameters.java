// Stand-in for the host's API (Jira): the parameters of a search for shared entities.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public interface SharedEntitySearchParameters {
    String getName();

    TextSearchMode getTextSearchMode();

    SharedEntityColumn getSortColumn();

    boolean isAscendingSort();

    enum TextSearchMode {
        EXACT,
        WILDCARD
    }
}
