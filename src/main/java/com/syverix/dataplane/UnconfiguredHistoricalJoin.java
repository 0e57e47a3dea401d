/*
 * Placeholder join that holds the settings for a historical join not yet bound to a grouping.
 * Every rendering method throws, so buildJoin must turn it into a HistoricalSubqueryJoin before a
 * query is rendered; the base join is created empty.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.join.SubqueryQueryJoin;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.List;

public class UnconfiguredHistoricalJoin
    extends SubqueryQueryJoin {
    private String key;
    private QueryGrouping[] groupings;
    private QueryView[] subqueryViews;
    private QueryColumn[] columns;

    public UnconfiguredHistoricalJoin(String customKey, QueryGrouping[] groupings, QueryView[] subqueryViews, QueryColumn[] columns) {
        super(new QueryColumn[0], "", "", new String[0]);
        this.key = customKey;
        this.groupings = groupings;
        this.subqueryViews = subqueryViews;
        // A null column array becomes an empty one, so groupByClause never returns null.
        this.columns = columns == null ? new QueryColumn[0] : columns;
    }

    public HistoricalSubqueryJoin buildJoin(QueryGrouping grouping, QueryView subquery, ParsedDateRange parsedRange) {
        // Requires a grouping with at least one column and a non-null view; the first column's
        // expression becomes the date expression and also supplies the synthetic id and type.
        String dateAlias = grouping.getColumns()[0].getExpression();

        // Both joins are rendered with QueryTimePeriod.NONE and an empty anchor and filter, then
        // joined with a space; with the where clause "1=1", the new join's where clause holds only
        // the date range condition.
        return new HistoricalSubqueryJoin(dateAlias,
                subquery.getColumns(),
                subquery.getJoin().render(QueryTimePeriod.NONE, parsedRange, "", "") +
                " " + grouping.getQueryView().getJoin().render(QueryTimePeriod.NONE, parsedRange, "", ""),
                "1=1",
                new String[0],
                grouping.getColumns()[0].getSyntheticCustomFieldId(),
                grouping.getColumns()[0].getType());
    }

    public QueryColumn[] groupByClause() {
        return columns;
    }

    public QueryGrouping[] getGroupings() {
        return groupings;
    }

    public QueryView[] getViews() {
        return subqueryViews;
    }

    public String getKey() {
        return key;
    }

    @Override
    public List<QueryColumn> columnsFor(QueryTimePeriod timePeriod) {
        // Reaching any of these overrides means buildJoin was not applied first.
        throw new RuntimeException("Cannot manipulate an UnconfiguredHistoricalSubqueryQueryJoin");
    }

    @Override
    public String joinClauseFor(QueryTimePeriod timePeriod) {
        throw new RuntimeException("Cannot manipulate an UnconfiguredHistoricalSubqueryQueryJoin");
    }

    @Override
    public String whereClauseFor(ParsedDateRange parsedRange) {
        throw new RuntimeException("Cannot manipulate an UnconfiguredHistoricalSubqueryQueryJoin");
    }

    @Override
    public String buildSubquery(QueryTimePeriod timePeriod, ParsedDateRange parsedRange, String anchorDate, String sqlFilter) {
        throw new RuntimeException("Cannot manipulate an UnconfiguredHistoricalSubqueryQueryJoin");
    }

    @Override
    public String render(QueryTimePeriod timePeriod, ParsedDateRange parsedRange, String anchorDate, String sqlFilter) {
        throw new RuntimeException("Cannot manipulate an UnconfiguredHistoricalSubqueryQueryJoin");
    }
}
