// Stand-in for the host's API (Jira): a builder of JQL queries.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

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

    public Query buildQuery() {
        throw new UnsupportedOperationException("JqlQueryBuilder.buildQuery: not in the stand-in yet");
    }
}
