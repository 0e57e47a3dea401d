// Stand-in for the host's API (Jira): the parameters of a search for shared entities.
package com.atlassian.jira.sharing.search;

public interface SharedEntitySearchParameters {
    enum TextSearchMode {
        EXACT,
        WILDCARD
    }
}
