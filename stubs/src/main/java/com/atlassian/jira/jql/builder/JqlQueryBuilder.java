// Stand-in for the host's API (Jira): a builder of JQL queries.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

public class JqlQueryBuilder {
    private final Query initialQuery;
    private final JqlOrderByBuilder orderByBuilder;

    private JqlQueryBuilder(Query initialQuery) {
        this.initialQuery = initialQuery;
        this.orderByBuilder = new JqlOrderByBuilder(this);
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        return new JqlQueryBuilder(query);
    }

    public JqlOrderByBuilder orderBy() {
        return orderByBuilder;
    }

    // The initial query's where clause, with its order unless the order was cleared.
    public Query buildQuery() {
        return new QueryImpl(initialQuery == null ? null : initialQuery.getWhereClause(),
                initialQuery == null || orderByBuilder.isCleared() ? null : initialQuery.getOrderByClause(), null);
    }
}
