/*
 * Describes a join against a derived table. buildSubquery composes a SELECT from the stored
 * columns, the join clause text, the where clause and an optional GROUP BY. render wraps that
 * SELECT as a LEFT or INNER JOIN whose ON condition matches the first column to PT.id. The ...For
 * accessors ignore their time-period and date-range arguments and return the stored values, and
 * equals and hashCode cover the same five fields.
 */
package com.syverix.dataplane.query.join;

import com.syverix.dataplane.JoinClause;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Represents a subquery-based join
 */
public class SubqueryQueryJoin extends JoinClause {
    public enum JoinType {LEFT, INNER}


    /**
     * The constructor copies the caller's arrays into these lists, so later changes to those
     * arrays do not affect this join.
     */
    private List<QueryColumn> columns;
    private String joinClause, whereClause;
    private List<String> groupBys;
    private JoinType joinType;

    /**
     * Defaults the join type to LEFT.
     */
    public SubqueryQueryJoin(QueryColumn[] subqueryColumns, String joinClause, String whereClause, String[] groupBys) {
        this(subqueryColumns, joinClause, whereClause, groupBys, JoinType.LEFT);
    }

    public SubqueryQueryJoin(QueryColumn[] subqueryColumns, String joinClause, String whereClause, String[] groupBys, JoinType joinType) {
        this.columns = new ArrayList<QueryColumn>(Arrays.asList(subqueryColumns));
        this.joinClause = joinClause;
        this.whereClause = whereClause;
        this.groupBys = new ArrayList<String>(Arrays.asList(groupBys));
        this.joinType = joinType;
    }

    @Override
    public List<QueryColumn> getColumns() {
        // Returns the internal list itself, so a caller's changes alter what render and
        // buildSubquery produce.
        return columns;
    }

    public List<QueryColumn> columnsFor(QueryTimePeriod qtp) {
        return columns;
    }

    public String joinClauseFor(QueryTimePeriod qtp) {
        return joinClause;
    }

    public String whereClauseFor(ParsedDateRange dateRange) {
        return whereClause;
    }

    public String buildSubquery(QueryTimePeriod qtp, ParsedDateRange dateRange, String joinAlias, String additionalGroupByColumns) {
        // joinClause is appended right after the column list and whereClause after " WHERE ", with
        // no other separator added here.
        String qry =
                "SELECT " + AppUtil.commaDelimitedColumns(columnsFor(qtp), false) +
                        joinClauseFor(qtp) + " WHERE " + whereClauseFor(dateRange) + " " + additionalGroupByColumns +  " " +
                        groupByClause();
        return qry;
    }

    @Override
    public String render(QueryTimePeriod qtp, ParsedDateRange dateRange, String joinAlias, String additionalGroupByColumns) {
        // The ON condition uses the first column's name, so at least one column is required; with
        // alias S and first column pid it reads "S.pid=PT.id".
        return " " + (joinType == JoinType.LEFT ? "LEFT JOIN" : "INNER JOIN") + " (" + buildSubquery(qtp, dateRange, joinAlias, "") + ") " +
                joinAlias + " ON " + joinAlias + "." + columnsFor(qtp).get(0).getName() + "=PT.id ";
    }

    private String groupByClause() {
        // ["a","b"] gives "GROUP BY a, b ", and an empty list gives "".
        if (groupBys.size() == 0) {return "";}
        String groupBySql = "GROUP BY ";
        for (int i = 0; i < groupBys.size(); i++) {
            groupBySql += groupBys.get(i) + (i == groupBys.size()-1 ? " " : ", ");
        }
        return groupBySql;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubqueryQueryJoin that = (SubqueryQueryJoin) o;

        if (groupBys != null ? !groupBys.equals(that.groupBys) : that.groupBys != null) return false;
        if (joinClause != null ? !joinClause.equals(that.joinClause) : that.joinClause != null) return false;
        if (joinType != that.joinType) return false;
        if (columns != null ? !columns.equals(that.columns) : that.columns != null) return false;
        if (whereClause != null ? !whereClause.equals(that.whereClause) : that.whereClause != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal joins get equal hashes.
        int result = columns != null ? columns.hashCode() : 0;
        result = 31 * result + (joinClause != null ? joinClause.hashCode() : 0);
        result = 31 * result + (whereClause != null ? whereClause.hashCode() : 0);
        result = 31 * result + (groupBys != null ? groupBys.hashCode() : 0);
        result = 31 * result + (joinType != null ? joinType.hashCode() : 0);
        return result;
    }
}
