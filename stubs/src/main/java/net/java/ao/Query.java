// Stand-in for the host's API (Jira): ActiveObjects query, built fluently and read by the ActiveObjects service.
package net.java.ao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds only the fields, one where clause with its parameters and an ordering; ActiveObjects' own
 * Query also has limits, offsets, joins and grouping.
 */
public class Query {
    private final String fields;
    private String whereClause;
    private final List<Object> whereParams = new ArrayList<>();
    private String orderClause;

    private Query(String fields) {
        this.fields = fields;
    }

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        return new Query(fields);
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams.clear();
        if (params != null) {
            this.whereParams.addAll(Arrays.asList(params));
        }
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public String getFields() {
        return fields;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public List<Object> getWhereParams() {
        return Collections.unmodifiableList(whereParams);
    }

    public String getOrderClause() {
        return orderClause;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SELECT ").append(fields);
        if (whereClause != null) {
            sb.append(" WHERE ").append(whereClause).append(" ").append(whereParams);
        }
        if (orderClause != null) {
            sb.append(" ORDER BY ").append(orderClause);
        }
        return sb.toString();
    }
}
