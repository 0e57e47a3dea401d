/*
 * Declares what a result customizer offers on top of its query-result-aware base: column lookup by
 * view name, configuration options and the query config, the report date range and its aggregation
 * periods, date truncation, pivoting and summing a Matrix, comments and groups, adding columns,
 * and reading and writing cell values and metadata. Many operations come in pairs where the
 * name-based form declares CustomizerException and the DataColumn form does not, so callers must
 * handle failure mainly on lookups by name.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.PivotAggregateFunction;
import com.syverix.dataplane.customizer.ReportAggregationPeriod;
import com.syverix.dataplane.customizer.ReportDateRange;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;

import groovy.lang.Closure;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

@GroovySandboxAccessible
public interface ResultCustomizer extends QueryResultSetAwareCustomizer
{
    DataColumn getColumnFromViewName(String viewName) throws CustomizerException;

    String getStatusFromNumber(String statusId);

    /**
     * Returns a list for a key, while getSingleConfigOption below returns a single String for a
     * key.
     */
    List<String> getConfigOption(String key);

    String getSingleConfigOption(String key);

    QueryConfig getQueryConfig();

    ReportDateRange getReportDateRange();

    List<ReportAggregationPeriod> getReportAggregationPeriods();

    List<DataColumn> createTimePeriodColumns();

    DataColumn[] getTimePeriodColumns() throws CustomizerException;

    ReportAggregationPeriod getAggregationPeriodFromDate(Date date);

    boolean isDateWithinRange(Date date);

    /**
     * The two truncateDate overloads differ in return type: a Calendar for a Calendar, and a
     * java.sql.Date, not a java.util.Date, for a Date.
     */
    Calendar truncateDate(Calendar calendar);

    java.sql.Date truncateDate(Date date);

    void truncateDates(Matrix matrix, DataColumn column);

    void writeAggregationPeriodComponentsToColumns(
            Matrix matrix, int rowIndex, ReportAggregationPeriod aggregationPeriod);

    void convertDateToColumns(Matrix matrix, DataColumn dateColumn,
                              DataColumn periodStartColumn, DataColumn periodFinishColumn);

    DataColumn getIssueColumn();

    /**
     * Takes the source matrix, the columns giving row keys, column keys, values and aggregate
     * values, and the aggregate function, and returns a Matrix.
     */
    Matrix pivot(Matrix matrix, DataColumn pivotRows,
                 DataColumn pivotColumns,
                 DataColumn pivotValues,
                 DataColumn aggregateValues,
                 PivotAggregateFunction aggregateFunction);

    double sum(Matrix matrix, String columnViewName) throws CustomizerException;

    double sum(Matrix matrix, DataColumn column);

    List<Comment> getCommentsForIssue(Issue issue);

    Collection<Group> getGroupsForUser(String userKey);

    Collection<Group> getGroupsForUserByName(String userKey);

    DataColumn[] getColumnOrThrowException(String... columnNames) throws CustomizerException;

    /**
     * The six addColumn overloads vary by an optional target Matrix, an optional Closure and an
     * optional int position that appears only with a Closure; name and type are required in every
     * form.
     */
    DataColumn addColumn(String columnName, DataColumnType dataType);

    DataColumn addColumn(Matrix matrix, String columnName, DataColumnType dataType);

    DataColumn addColumn(String columnName, DataColumnType dataType, Closure closure);

    DataColumn addColumn(Matrix matrix, String columnName, DataColumnType dataType, Closure closure);

    DataColumn addColumn(String columnName, DataColumnType dataType, int position, Closure closure);

    DataColumn addColumn(Matrix matrix, String columnName, DataColumnType dataType, int position, Closure closure);

    void setMetadata(int rowIndex, String columnName, String key, Object value) throws CustomizerException;

    void setMetadata(int rowIndex, DataColumn column, String key, Object value);

    Object getMetadata(int rowIndex, String columnName, String key) throws CustomizerException;

    Object getMetadata(int rowIndex, DataColumn column, String key);

    /**
     * Values must be Comparable; only this column-name form declares CustomizerException, and the
     * last overload also takes an explicit Matrix.
     */
    void setValue(int rowIndex, String column, Comparable value) throws CustomizerException;

    void setValue(int rowIndex, DataColumn column, Comparable value);

    void setValue(Matrix matrix, int rowIndex, DataColumn column, Comparable value);

    String getUserNameForColumn(DataColumn column);
}
