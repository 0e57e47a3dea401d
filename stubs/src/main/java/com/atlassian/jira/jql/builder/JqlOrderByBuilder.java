// Stand-in for the host's API (Jira): the ORDER BY part of a JQL query builder.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public class JqlOrderByBuilder {
    private final JqlQueryBuilder parent;
    private boolean cleared;

    JqlOrderByBuilder(JqlQueryBuilder parent) {
        this.parent = parent;
    }

    public JqlOrderByBuilder clear() {
        cleared = true;
        return this;
    }

    boolean isCleared() {
        return cleared;
    }

    public Query buildQuery() {
        return parent.buildQuery();
    }
}
