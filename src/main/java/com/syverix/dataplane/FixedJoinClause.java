package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.ParsedDateRange;

/**
 * Handles a fixed join clause. This will take the join clause and return it when asked to join.
 */
public class FixedJoinClause extends JoinClause {

    private String sql;

    /**
     * Creates a new join clause
     *
     * @param sql the clause to join to
     */
    public FixedJoinClause(String sql) {
        this.sql = sql;
    }

    /**
     * Retrieves the SQL for the fixed join clause
     *
     * @return the SQL
     */
    public String getSql() {
        return sql;
    }

    /**
     * Every argument is ignored, so the stored SQL is returned unchanged whatever the period,
     * range, alias or filter.
     */
    @Override
    public String render(QueryTimePeriod timePeriod, ParsedDateRange parsedRange, String anchorDate, String sqlFilter) {
        return sql;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = hash * 31 + sql.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof FixedJoinClause)) {
            return false;
        }

        FixedJoinClause other = (FixedJoinClause) otherObj;
        // Any FixedJoinClause, including a subtype, with the same SQL text compares equal.
        return sql.equals(other.sql);
    }
}
