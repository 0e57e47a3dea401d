/*
 * Builds an in-memory table for a report query from a JDBC ResultSet, then answers summary
 * questions about it. The main constructor copies its settings and reads every result column into
 * a Matrix. Each cell is converted to the Java type its column type expects, and synthetic custom
 * field ids and calculated value ids are turned into text. Project key columns are joined with
 * their issue number columns into issue keys, and when pivot columns exist the matrix is collapsed
 * with one aggregate function per column. The sum, average, min, max and total methods then scan
 * the finished matrix, optionally treating runs of adjacent rows with equal primary grouping
 * values as one group.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.DateQueryUtil;
import com.syverix.dataplane.ProjectIssueColumns;
import com.syverix.dataplane.ReportRenderState;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.QueryExecutionContext;
import com.syverix.dataplane.QueryTemplate;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.ReportValueFormatter;
import com.syverix.dataplane.CalendarPeriods;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryGrouping;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnPrimitiveType;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DisplayFormat;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryResult
{
    private static final Logger log = LoggerFactory
            .getLogger(QueryResult.class);
    /**
     * Upper bound on the current row index times the matrix column count; loading throws
     * QueryLimitExceededException once that product reaches it.
     */
    private int maxResultItems;
    /**
     * Not serialized; readResolve looks it up again through queryTemplateKey after
     * deserialization, and it stays null when that lookup cannot run.
     */
    private transient QueryTemplate queryTemplate;
    /**
     * Template name kept so the transient template can be restored after deserialization.
     */
    private String queryTemplateKey;
    private QueryConfig queryConfig;
    /**
     * The query columns passed to the main constructor, only returned by the getter; the column
     * lookups while loading use queryConfig.getAllQueryColumns instead.
     */
    private List<QueryColumn> queryQueryColumns;
    /**
     * Columns found by name from the aggregate and time period list during loading; issue number
     * columns merged into an issue key are removed from it again.
     */
    private List<DataColumn> aggregateColumns;
    /**
     * Filter keys taken from the execution context at construction.
     */
    private Set<String> resolvedIssueKeys;
    /**
     * Holds all cells; initResultColumnsAndRows replaces it with the aggregated matrix when pivot
     * columns exist, and setMatrix can replace it later.
     */
    private Matrix matrix;
    /**
     * Only changed through setManyToOne.
     */
    private boolean manyToOne;
    /**
     * True only for the marker object made by getCanceledQueryResult.
     */
    private boolean canceled;
    /**
     * Taken from the template type. It makes time period columns the primary grouping, is required
     * before any time period columns are produced, and causes columns outside the aggregate and
     * pivot lists to be summed or counted even without groupings.
     */
    private boolean isHistorical;

    /**
     * Leaves every field at its default, so matrix and queryConfig are null until set.
     */
    public QueryResult()
    {
        super();
    }

    /**
     * Reads the whole result set during construction, so the ResultSet is consumed when this
     * returns unless loading stopped on cancellation or threw at the item limit.
     */
    public QueryResult(QueryTemplate queryTemplate, QueryConfig queryConfig,
            List<QueryColumn> queryQueryColumns, ResultSet issueData,
            ReportRequestState reportRequestState,
            QueryExecutionContext transformationData,
            TimeZone reportConfigurationTimeZone, Locale locale,
            int maxResultItems)
    {
        this.queryTemplate = queryTemplate;
        // Historical template types switch on time period grouping and the extra aggregation
        // rules.
        this.isHistorical =
                queryTemplate != null && queryTemplate.getType().isHistorical();
        this.queryConfig = queryConfig;
        this.queryQueryColumns = queryQueryColumns;
        this.queryTemplateKey = queryTemplate.getName();
        canceled = false;
        manyToOne = false;
        matrix = new MatrixImpl(128);
        aggregateColumns = new ArrayList<DataColumn>();
        resolvedIssueKeys = transformationData.getFilterKeys();
        this.maxResultItems = maxResultItems;
        // Must come after every field assignment above, because loading reads queryConfig,
        // isHistorical, matrix, aggregateColumns and maxResultItems.
        initResultColumnsAndRows(issueData, reportRequestState,
                transformationData, reportConfigurationTimeZone, locale);
    }

    /**
     * Wraps an already built matrix without reading any result set; template, column lists and
     * resolved keys stay null, so getAggregateColumns returns null for such an object.
     */
    QueryResult(QueryConfig queryConfig, Matrix matrix, boolean isHistorical)
    {
        this.queryConfig = queryConfig;
        this.isHistorical = isHistorical;
        this.matrix = matrix;
    }

    /**
     * Holds only the canceled flag; matrix and configuration stay null.
     */
    protected QueryResult(boolean canceled)
    {
        this.canceled = canceled;
    }

    public List<QueryColumn> getQueryQueryColumns()
    {
        return queryQueryColumns;
    }

    /**
     * Linear search using QueryColumn.equals against the canonical name string; returns the first
     * match, or null when the result set has a column the configuration does not describe.
     */
    private static QueryColumn findQueryColumn(List<QueryColumn> allColumns,
            String canonicalColumnName)
    {
        for (QueryColumn qc : allColumns)
        {
            if (qc.equals(canonicalColumnName))
            {
                return qc;
            }
        }
        return null;
    }

    /**
     * Collects canonical names of grouping columns that carry the given flag, in grouping order; a
     * name appearing in two groupings is kept twice.
     */
    private List<String> getMatchingColumnNamesFromGroupings(
            QueryColumnFlag flagToMatch)
    {
        List<String> columnNames = new ArrayList<String>();
        for (QueryGrouping grouping : queryConfig.getGroupings())
        {
            for (QueryColumn col : grouping.getColumns())
            {
                if (col.hasFlag(flagToMatch))
                {
                    columnNames.add(col.getCanonicalName());
                }
            }
        }
        return columnNames;
    }

    /**
     * Returns a new mutable list, because getTimePeriodColumns builds a fresh one each call;
     * initResultColumnsAndRows later removes pivot and issue number names from it.
     */
    private List<String> getAggregateColumnNames(
            )
    {
        // Collects the time period columns, the non-EMPTY grouping columns
        // and the columns flagged as AGGREGATE, without the pivot project
        // name column.

        List<String> viewColumns = getTimePeriodColumns();

        for (QueryGrouping queryGrouping : queryConfig.getGroupings())
        {
            for (QueryColumn queryColumn : queryGrouping.getColumns())
            {
                // exclude EMPTY columns
                if (queryColumn.getType() != DataColumnType.EMPTY)
                {
                    viewColumns.add(queryColumn.getCanonicalName());
                }
            }
        }

        // Names are not deduplicated, so a grouping column also flagged AGGREGATE in a view
        // appears twice.
        viewColumns.addAll(queryConfig
                .getMatchingColumnNamesFromViews(QueryColumnFlag.AGGREGATE));
        // List.remove drops only the first occurrence of the pivot project name.
        viewColumns.remove(ProjectIssueColumns.getPivotProjectName());

        return viewColumns;
    }

    /**
     * Uses DataColumn.equals against the name and returns the first matching column's type, or
     * null when no column matches.
     */
    public DataColumnType getResultColumnType(String resultColumnName)
    {
        for (DataColumn column : matrix.getColumns())
        {
            if (column.equals(resultColumnName))
            {
                return column.getType();
            }
        }
        return null;
    }

    /**
     * True when every listed column holds an equal value (null equal to null) in this row and the
     * row above. Callers use it to find where a run of equal grouping values ends, so a group must
     * sit on adjacent rows to be treated as one. An empty list always matches, making all rows one
     * group.
     */
    private boolean rowColumnsMatchPreviousRow(int rowIndex,
            List<DataColumn> interestingColumnNames)
    {
        assert rowIndex > 0;
        for (DataColumn column : interestingColumnNames)
        {
            Object thisValue, lastValue;
            thisValue = matrix.getValue(rowIndex, column);
            lastValue = matrix.getValue(rowIndex - 1, column);
            if (!AppUtil.nullPermittingEquals(thisValue, lastValue))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Non-historical results group by the first grouping's columns, so at least one grouping must
     * exist or get(0) throws; historical results group by the time period columns, which are empty
     * when no period is set.
     */
    private List<String> getPrimaryGroupingColumnNames()
    {
        if (isHistorical)
        {
            return getTimePeriodColumns();
        }
        return queryConfig.getGroupings().get(0).getCanonicalColumnNames();
    }

    /**
     * Calculates the sum of the given column name across the entire result set.
     * 
     * @param aggregateResultColumnName
     *            the column for which to sum
     * @return the sum of the given column across the entire data set
     */
    public double getResultColumnSum(String aggregateResultColumnName)
    {
        // An unknown column name gives a sum of zero, and null cells add nothing.
        DataColumn aggregateColumn = getColumnByName(aggregateResultColumnName);
        double total = 0.0d;
        if (aggregateColumn != null)
        {
            int rowCount = matrix.rowCount();
            for (int row = 0; row < rowCount; row++)
            {
                Number value =
                        matrix.getNumberValue(row, aggregateColumn);
                total += value != null
                        ? value.doubleValue()
                        : 0.0d;
            }
        }
        return total;
    }

    /**
     * Calculates the average of the given column name across the entire result
     * set.
     * 
     * @param resultColumnName
     *            the column for which to compute the average
     * @param aggregateFirst
     *            sum the values within each primary grouping first and then
     *            average those sums; if <code>false</code>, simply average the
     *            values without regard to groupings
     * @param excludeZeros
     *            if the value computed on a group (or row) is zero, exclude it
     *            from the total average calculation
     * @param numOfIssuesName
     *            the name of a column containing a per-row weight value; if
     *            there is no such column, each row has a weight of one
     * @param averageAverages
     *            weight the values by the per-row weight column
     * 
     * @return the average of the given column across the entire data set
     */
    public double getResultColumnAverage(String resultColumnName,
            boolean aggregateFirst, boolean excludeZeros,
            String numOfIssuesName, boolean averageAverages)
    {
        // numOfIssuesName may match no column, in which case every row weighs one.
        DataColumn resultColumn = getColumnByName(resultColumnName);
        DataColumn numOfIssuesColumn = getColumnByName(numOfIssuesName);

        if (resultColumn == null)
        {
            return 0d;
        }

        // Grouping columns are resolved only when aggregateFirst is set; otherwise the list stays
        // null and rowColumnsMatchPreviousRow is never reached.
        List<DataColumn> primaryGroupingColumns =
                aggregateFirst
                        ? convertColumnNamesToColumns(getPrimaryGroupingColumnNames())
                        : null;

        // groupingValue and issuesInGrouping hold the current run of rows; overallAverage and
        // divisor hold finished runs, or single rows when not grouping.
        double groupingValue = 0d, overallAverage = 0d;
        long 
                issuesInGrouping = 0l, divisor = 0l;
        int rowCount = matrix.rowCount();
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++)
        {
            Number nextNumber = matrix.getNumberValue(rowIndex, resultColumn);
            double weightedValue = nextNumber == null
                    ? 0d
                    : nextNumber.doubleValue();
            // When a weight column exists, its value is unboxed directly, so each row is expected
            // to hold a number there.
            long numOfIssues = numOfIssuesColumn == null
                    ? 1l
                    : matrix.getNumberValue(rowIndex, numOfIssuesColumn)
                            .longValue();
            // Ungrouped example: values 2 and 4 with weights 1 and 3 give (2*1 + 4*3) / (1 + 3) =
            // 3.5 with averageAverages, and (2 + 4) / 2 = 3 without it. With excludeZeros a zero
            // row adds neither value nor weight.
            if (!aggregateFirst)
            {
                if (!excludeZeros || weightedValue != 0d)
                {
                    divisor += averageAverages
                            ? numOfIssues
                            : 1l;
                    overallAverage += (weightedValue * (averageAverages
                            ? numOfIssues
                            : 1l));
                }
            }
            else if (rowIndex == 0
                    || rowColumnsMatchPreviousRow(rowIndex,
                            primaryGroupingColumns))
            {
                // Row 0 always opens the first run, and later rows join it while their primary
                // grouping values equal the row above.
                issuesInGrouping += numOfIssues;
                groupingValue +=
                        weightedValue * (averageAverages
                                ? numOfIssues
                                : 1l);
            }
            else
            {
                // A change in grouping values closes the run. Its sum enters the total and the
                // divisor grows by one, or by the run's weight with averageAverages, then the
                // current row starts a new run. Example with all weights one: groups A (2, 4) and
                // B (6) give (6 + 6) / 2 = 6, or (6 + 6) / 3 = 4 with averageAverages.
                if (!excludeZeros || groupingValue != 0d)
                {
                    divisor += averageAverages
                            ? issuesInGrouping
                            : 1l;
                    overallAverage += groupingValue;
                }
                issuesInGrouping = numOfIssues;
                groupingValue = weightedValue * (averageAverages
                        ? numOfIssues
                        : 1l);
            }
        }
        // The last run is never closed inside the loop, so it is counted here under the same zero
        // rule.
        if (aggregateFirst && (!excludeZeros || groupingValue != 0d))
        {
            divisor += averageAverages
                    ? issuesInGrouping
                    : 1l;
            overallAverage += groupingValue;
        }

        // When nothing was counted, for example an empty matrix or every value excluded as zero,
        // the result is zero instead of a division by zero.
        return divisor > 0l
                ? overallAverage / divisor
                : 0d;
    }

    /**
     * Calculates the max of the given column name across the entire result
     * set.
     * 
     * @param resultColumnName
     *            the column for which to compute the max value
     * @param aggregateFirst
     *            compute the sum of the values for each primary grouping
     *            first, then compare the sums of the groups
     * 
     * @return the max of the given column across the entire data set
     */
    public double getResultColumnMax(String resultColumnName,
            boolean aggregateFirst)
    {
        List<DataColumn> primaryGroupingColumns =
                aggregateFirst
                        ? convertColumnNamesToColumns(getPrimaryGroupingColumnNames())
                        : null;
        DataColumn column = getColumnByName(resultColumnName);
        // maxValue starts at Double.MIN_VALUE, and a result still equal to it is reported as zero;
        // this also covers an unknown column or an empty matrix.
        double maxValue = Double.MIN_VALUE, tempValue = 0d;
        if (column != null)
        {
            int rowCount = matrix.rowCount();
            for (int row = 0; row < rowCount; row++)
            {
                Number value =
                        matrix.getNumberValue(row, column);
                double safeValue = value != null
                        ? value.doubleValue()
                        : 0d;
                // With aggregateFirst only run sums are compared: values 3 and 5 in one group and
                // 7 in the next give max(8, 7) = 8. Null cells count as zero.
                if (!aggregateFirst)
                {
                    maxValue = Math.max(safeValue, maxValue);
                }
                else if (row == 0
                        || rowColumnsMatchPreviousRow(row, primaryGroupingColumns))
                {
                    // same row value grouping, just increment
                    tempValue += safeValue;
                }
                else
                {
                    // next round
                    maxValue = Math.max(tempValue, maxValue);
                    tempValue = safeValue;
                }
            }
            // The last run's sum is compared after the loop because no later row closes it.
            if (aggregateFirst)
            {
                maxValue = Math.max(tempValue, maxValue);
            }
        }
        return maxValue == Double.MIN_VALUE
                ? 0d
                : maxValue;
    }

    /**
     * Calculates the min of the given column name across the entire result set.
     * 
     * @param resultColumnName
     *            the column for which to compute the min value
     * @param aggregateFirst
     *            compute the sum of the values for each primary grouping
     *            first, then compare the sums of the groups
     * @param ignoreZeros
     *            value will only consider non-zero values
     * 
     * @return the min of the given column across the entire data set
     */
    public double getResultColumnMin(String resultColumnName,
            boolean aggregateFirst, boolean ignoreZeros)
    {
        DataColumn column = getColumnByName(resultColumnName);

        List<DataColumn> primaryGroupingColumns =
                aggregateFirst
                        ? convertColumnNamesToColumns(getPrimaryGroupingColumnNames())
                        : null;
        // Starts at Double.MAX_VALUE; if no value was taken, for example an unknown column or
        // every value ignored as zero, the result is zero.
        double minValue = Double.MAX_VALUE, tempValue = 0d;
        if (column != null)
        {
            int rowCount = matrix.rowCount();
            for (int row = 0; row < rowCount; row++)
            {
                Number value =
                        matrix.getNumberValue(row, column);
                double safeValue = value != null
                        ? value.doubleValue()
                        : 0d;
                if (!aggregateFirst)
                {
                    // ignoreZeros skips zero cells here, and in grouped mode it skips runs whose
                    // sum is zero; null cells count as zero.
                    if (!ignoreZeros || safeValue != 0d)
                    {
                        minValue = Math.min(safeValue, minValue);
                    }
                }
                else if (row == 0
                        || rowColumnsMatchPreviousRow(row, primaryGroupingColumns))
                {
                    // same row value grouping, just increment
                    tempValue += safeValue;
                }
                else
                {
                    // next round
                    if (!ignoreZeros || tempValue != 0d)
                    {
                        minValue = Math.min(tempValue, minValue);
                    }
                    tempValue = safeValue;
                }
            }
            if (aggregateFirst)
            {
                // The last run is compared after the loop, under the same zero rule, because no
                // later row closes it.
                if (!ignoreZeros || tempValue != 0d)
                {
                    minValue = Math.min(tempValue, minValue);
                }
            }
        }
        return minValue == Double.MAX_VALUE
                ? 0.0d
                : minValue;
    }

    /**
     * Returns a new list each call. It stays empty unless the result is historical and a period
     * other than NONE is set, in which case the names come from DateQueryUtil.periodColumnsSimple
     * in the order it returns them.
     */
    private List<String> getTimePeriodColumns()
    {
        List<String> timePeriodColumns = new ArrayList<String>();
        if (queryConfig.getTimePeriod() != null
                && queryConfig.getTimePeriod() != QueryTimePeriod.NONE
                && isHistorical)
        {
            QueryColumn[] columns = DateQueryUtil.periodColumnsSimple(
                    "AD2", queryConfig.getTimePeriod(),
                    false);
            for (QueryColumn column : Arrays.asList(columns))
            {
                timePeriodColumns.add(column.getCanonicalName());
            }
        }
        return timePeriodColumns;
    }

    // Set some local data members for columns and rows using the provided
    // arguments
    @SneakyThrows
    private void initResultColumnsAndRows(ResultSet resultSet,
            ReportRequestState reportRequestState,
            QueryExecutionContext transformationData,
            TimeZone reportConfigurationTimeZone, Locale locale)
    {
        Profiler.startSection("report", "QueryResult:initResultColumnsAndRows");
        log.debug("Beginning creation of QueryResult from ResultSet");

        // validate output
        if (resultSet == null)
        {
            // @SneakyThrows lets this checked SQLException, and those from the JDBC calls below,
            // leave the method without a throws clause.
            throw new SQLException("No ResultSet present!");
        }

        // All configured query columns, used to describe each result set column by canonical name.
        List<QueryColumn> viewColumns = queryConfig.getAllQueryColumns();
        List<String> aggregateColumnsWithTimePeriods = getAggregateColumnNames();
        List<String> pivotViewColumns =
                queryConfig.getMatchingColumnNamesFromViews(QueryColumnFlag.PIVOT);
        // Pivot names come from the views and from grouping columns flagged PIVOT; the list both
        // decides whether aggregation runs and names the columns joined with
        // MatrixAggregateCommaSplice.
        pivotViewColumns.addAll(getMatchingColumnNamesFromGroupings(QueryColumnFlag.PIVOT));
        
        if (isHistorical)
        {
            // For historical results pivot columns leave the aggregate list, so their only map
            // entry is the comma splice and the null check below does not reject them.
            aggregateColumnsWithTimePeriods.removeAll(pivotViewColumns);
        }

        // Aggregation runs only when at least one pivot column exists.
        Boolean requiresAggregate = pivotViewColumns.size() > 0;

        ResultSetMetaData metaData = resultSet.getMetaData();

        CustomFieldManager customFieldManager =
                ComponentAccessor.getCustomFieldManager();
        // Project key columns that must be joined with the issue number column to their right.
        Set<DataColumn> issueNumberColumnsToBeCombined =
                new HashSet<DataColumn>();

        List<AnnotatedDataColumn> dataColumns =
                new ArrayList<AnnotatedDataColumn>();

        // Columns enter the matrix in result set order, which mergeIssueNumberColumns relies on
        // when it reads the column at index plus one.
        addColumnsToMatrix(metaData, customFieldManager, viewColumns,
                dataColumns, issueNumberColumnsToBeCombined);

        for (String aggregateColumnWithTimePeriod : aggregateColumnsWithTimePeriods)
        {
            // Fills the aggregateColumns field by name before merging, which later removes issue
            // number columns from it.
            aggregateColumns.add(matrix.getColumnByName(aggregateColumnWithTimePeriod));
        }

        List<DataColumn> viewColumnsMapped =
                convertColumnNamesToColumns(pivotViewColumns);

        while (resultSet.next())
        {
            // add an empty row
            int rowIndex = matrix.addRow();
            
            // see if we should abort if reportRequestState is cancelled
            if (rowIndex % 512 == 0)
            {
                // The cancel flag is polled only on rows 0, 512, 1024 and so on; on cancellation
                // the loop stops, and the rows read so far still go through merging and
                // aggregation.
                if (reportRequestState.getCancelled())
                {
                	break;
                }
            }

            // halt if we're beyond the configured max results limit
            if (rowIndex * matrix.columnCount() >= maxResultItems) {
               // With 10 columns and a limit of 100000, row index 10000 gives 100000 and aborts
               // here, so at most 10000 rows are filled.
               throw new QueryLimitExceededException(
                  "The internal report representation exceeded the maximum limit of " +
                  maxResultItems +
                  " data items; report aborted to prevent excess memory usage." +
                  " To increase this limit, your system administrator can increase the \"" +
                  "com.syverix.dataplane.query.result.limit" +
                  "\" JVM property, or you can reduce the date range and/or interval of the report."
               );
            }
            
            // iterate through all the data in the database, filling them
            // into our data structures.
            for (AnnotatedDataColumn dataColumn : dataColumns)
            {
                // Every non-null value must implement Comparable, or this cast throws
                // ClassCastException.
                Comparable<?> dbObject = (Comparable<?>) resultSet.getObject(dataColumn.getSourceColumn());
                
                try
                {
                    // Only non-null values of synthetic custom field or calculated value columns
                    // are translated; nulls go straight to parseResultValue.
                    if ( dbObject != null
                         &&
                         (
                            dataColumn.getSyntheticCustomFieldId() != null ||
                            dataColumn.getCalculatedValueId() != null
                         )
                       )
                    {
                        Comparable<?> syntheticTransformedObject =
                            transformSyntheticCustomField( dataColumn,
                                                           transformationData,
                                                           dbObject
                                                         );

                        // A null translation, returned for FLOAT and DATE synthetic types, falls
                        // through to the normal type conversion below.
                        if (syntheticTransformedObject != null)
                        {
                            matrix.setValue(rowIndex, dataColumn, syntheticTransformedObject);
                            continue;
                        }
                    }        
                    // Converts the database value to the Java class the column's primitive type
                    // expects.
                    dbObject = parseResultValue( dataColumn,
                                                 dbObject,
                                                 reportConfigurationTimeZone,
                                                 locale
                                               );
    
                    matrix.setValue(rowIndex, dataColumn, dbObject);            
                }
                catch (IncorrectDataTypeException e)
                {
                    // Rethrown with the column name in front, so the message shows which column
                    // failed.
                    throw new IncorrectDataTypeException("Error setting value for column " + dataColumn.getName() + ": " + e.getMessage(), e);
                }
            }
        }

        log.debug("Added {} rows from database to matrix", matrix.rowCount());

        // Must run before the aggregate names become columns, because merging removes issue number
        // column names from that list.
        mergeIssueNumberColumns(issueNumberColumnsToBeCombined,
                aggregateColumnsWithTimePeriods);

        // A local list that shadows the aggregateColumns field; only this list feeds the function
        // map and the check below.
        List<DataColumn> aggregateColumns = convertColumnNamesToColumns(aggregateColumnsWithTimePeriods);
        Map<DataColumn, MatrixAggregateFunction> aggregateFunctionMap =
                calculateColumnOperationsForQuery(aggregateColumns,
                        viewColumnsMapped);

        // assumes that if requiresAggregate, each agg column == function
        // set to null

        if (requiresAggregate)
        {
            // Every aggregate column must map to a null function. A non-null entry can only come
            // from the pivot step, meaning the column is also a pivot column, and loading stops
            // with IllegalStateException.
            for (DataColumn column : aggregateColumns)
            {
                MatrixAggregateFunction t = aggregateFunctionMap.get(column);
                if (t != null)
                {
                    throw new IllegalStateException(
                            "Column "
                                    + column
                                    + " should have been listed with a QCO of aggregate, but got instead "
                                    + t);
                }
            }

            // The aggregated matrix replaces the loaded one, so every later accessor and summary
            // method sees the aggregated rows.
            matrix =
                    matrix.aggregate(reportConfigurationTimeZone,
                            aggregateFunctionMap);
        }
        log.debug("columns:  resultColsCount=" + matrix.columnCount()
                + " viewColsCount=" + viewColumns.size() + " resultCols="
                + getResultColumnNames() + " aggregateColsWithTimePeriods="
                + aggregateColumnsWithTimePeriods + " pivot="
                + pivotViewColumns);
        log.debug("Finished creation of QueryResult from ResultSet (output "
                + matrix.rowCount() + " total rows)");
        Profiler.endSection("report", "QueryResult:initResultColumnsAndRows");
    }

    /**
     * Writes each row of the given matrix to the debug log, with cells joined by a comma and a
     * tab.
     */
    private void logMatrix(Matrix m, String description)
    {
        log.debug("==== BEGIN LOGGING MATRIX: " + description);
        for (int i = 0; i < m.rowCount(); i++)
        {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < m.columnCount(); j++)
            {
                if (sb.length() > 0)
                {
                    sb.append(",\t");
                }
                sb.append(m.getValue(i, j));
            }
            log.debug("Row {}: {}", i, sb.toString());
        }

        log.debug("==== END LOGGING MATRIX");
    }

    /**
     * Rewrites each flagged project key cell as key, dash and number, so PROJ and 42 become
     * PROJ-42, then removes the issue number column to its right. Cells where either part is null
     * keep their value.
     */
    private void mergeIssueNumberColumns(
            Set<DataColumn> issueNumberColumnsToBeCombined,
            List<String> aggregateColumnsWithTimePeriods)
    {
        // merge issue key and its number
        if (issueNumberColumnsToBeCombined.size() > 0)
        {
            // Indexes are taken once before any column is removed, so they stay valid while the
            // cells are rewritten.
            Map<DataColumn, Integer> indexMap =
                    new HashMap<DataColumn, Integer>();

            for (DataColumn column : issueNumberColumnsToBeCombined)
            {
                indexMap.put(column, matrix.getIndexOfColumn(column));
            }

            for (int i = 0; i < matrix.rowCount(); i++)
            {
                for (Map.Entry<DataColumn, Integer> entry : indexMap.entrySet())
                {
                    String value;
                    Number number;
                    // The key cell is cast to String, so a flagged column must hold strings or
                    // nulls.
                    value =
                            (String) matrix.getValue(i, entry.getKey());
                    number =
                            matrix.getNumberValue(i, entry.getValue() + 1);
                    if (value != null && number != null)
                    {
                        matrix.setValue(i, entry.getKey(), value + "-"
                                + number);
                    }
                }
            }

            for (DataColumn column : issueNumberColumnsToBeCombined)
            {
                // The index is looked up again for each column, because each removal shifts the
                // columns to its right.
                int indexOfColumn = matrix.getIndexOfColumn(column);
                DataColumn issueNumberColumn =
                        matrix.getColumnByIndex(indexOfColumn + 1);
                // When assertions are enabled, this checks that the neighbour really is the issue
                // number column.
                assert issueNumberColumn.getType() == DataColumnType.ISSUE_NUMBER;
                matrix.removeColumn(issueNumberColumn);

                // The name also leaves both aggregate lists, so neither the function map nor
                // getAggregateColumns refers to a removed column.
                aggregateColumnsWithTimePeriods.remove(issueNumberColumn.getName());
                aggregateColumns.remove(issueNumberColumn);
            }
        }
    }

    @SneakyThrows
    private void addColumnsToMatrix(ResultSetMetaData metaData,
            CustomFieldManager customFieldManager,
            List<QueryColumn> viewColumns,
            List<AnnotatedDataColumn> dataColumns,
            Set<DataColumn> issueNumberColumnsToBeCombined)
    {
        // JDBC column indexes run from 1 to columnCount inclusive.
        int columnCount = metaData.getColumnCount();

        for (int i = 1; i <= columnCount; ++i)
        {
            String label = metaData.getColumnLabel(i);

            String canonicalName = QueryColumn.toCanonicalName(label);
            QueryColumn correspondingViewColumn =
                    findQueryColumn(viewColumns, canonicalName);

            // Defaults for a result column with no matching query column: visible TEXT, ascending
            // order, no sort column, no drilldown link, not indexed.
            boolean combineIssueKeyWithNumber = false;
            DataColumnType type = DataColumnType.TEXT;
            boolean hidden = false;
            String sortColumnName = null;
            DataColumnSortOrder defaultSortOrder =
                    DataColumnSortOrder.ASCENDING;
            Boolean renderDrilldownLink = false;
            boolean indexed = false;

            if (correspondingViewColumn != null)
            {
                type = correspondingViewColumn.getType();
                hidden = correspondingViewColumn.isHidden();
                sortColumnName =
                        correspondingViewColumn.getSortColumnName();
                defaultSortOrder =
                        correspondingViewColumn.getDefaultSortOrder();
                renderDrilldownLink =
                        correspondingViewColumn.getRenderDrilldownLink();
                indexed = correspondingViewColumn.hasFlag(QueryColumnFlag.INDEXED);

                // if we have an issue key and there is a column to the right
                // that is an issue number, we know we have to turn these into
                // issue keys
                if (type == DataColumnType.PROJECT_KEY
                        && (i + 1 <= columnCount))
                {
                    // Looks at the next result column without consuming it; that column is still
                    // added on its own in the next iteration and is later removed by
                    // mergeIssueNumberColumns.
                    label = metaData.getColumnLabel(i + 1);

                    String columnToRight = QueryColumn.toCanonicalName(label);
                    QueryColumn columnToRightViewColumn =
                            findQueryColumn(viewColumns, columnToRight);
                    if (columnToRightViewColumn != null
                            && columnToRightViewColumn.getType() == DataColumnType.ISSUE_NUMBER)
                    {
                        // The project key column is retyped as ISSUE_KEY so it can hold the merged
                        // key.
                        type = DataColumnType.ISSUE_KEY;
                        combineIssueKeyWithNumber = true;
                    }
                }
            }

            AnnotatedDataColumn dataColumn =
                    new AnnotatedDataColumn(canonicalName, type, hidden,
                            sortColumnName, defaultSortOrder, renderDrilldownLink);
            // Stores the JDBC index, so cells are later read by position rather than by label.
            dataColumn.setSourceColumn(i);
            if (correspondingViewColumn != null)
            {
                // A synthetic custom field id takes precedence over a calculated value id when the
                // query column has both.
                if (correspondingViewColumn.getSyntheticCustomFieldId() != null)
                {
                    long syntheticCustomFieldId =
                            correspondingViewColumn.getSyntheticCustomFieldId();
                    dataColumn.setSyntheticCustomFieldId(syntheticCustomFieldId);
                    // Resolves the field through Jira's CustomFieldManager once per column rather
                    // than once per row.
                    CustomField syntheticCustomField =
                            customFieldManager.getCustomFieldObject(syntheticCustomFieldId);
                    dataColumn.setSyntheticCustomField(syntheticCustomField);
                    dataColumn.setSyntheticCustomFieldType(syntheticCustomField.getCustomFieldType());
                    // The configured view type decides, in transformSyntheticCustomField, whether
                    // values are translated to text.
                    dataColumn.setSyntheticDataColumnType(correspondingViewColumn.getType());
                }
                else if (correspondingViewColumn.getCalculatedValueId() != null)
                {
                    dataColumn.setCalculatedValueId(correspondingViewColumn.getCalculatedValueId());
                    dataColumn.setSyntheticDataColumnType(correspondingViewColumn.getType());
                }
            }

            if (combineIssueKeyWithNumber)
            {
                issueNumberColumnsToBeCombined.add(dataColumn);
            }

            dataColumns.add(dataColumn);
            matrix.addColumn(dataColumn, indexed);
        }
    }
    
    /**
     * Returns null for FLOAT and DATE synthetic types so the caller converts the value normally.
     * For any other type the value is an id resolved to text, through the handler for calculated
     * values or the dictionary for custom field options, and a missing entry becomes an empty
     * string.
     */
    private Comparable<?> transformSyntheticCustomField
       (
          AnnotatedDataColumn dataColumn,
          QueryExecutionContext transformationData,
          Object dbObject
       )
    {
        DataColumnType columnType =
                dataColumn.getSyntheticDataColumnType();
        if (columnType == DataColumnType.FLOAT
                || columnType == DataColumnType.DATE)
        {
            // fall-through
        }
        else
        {
            // the value is an id that is resolved to its text
            int optionId = ((Number) dbObject).intValue();
            String optionValue;
            
            if (dataColumn.getCalculatedValueId() != null) {
              optionValue = transformationData.getHandler().getCalculatedValue(optionId);
            } else {
              optionValue = transformationData.getDictionary().getOptionValue(
                 dataColumn.getSyntheticCustomFieldId(),
                 optionId);    
            }
            
            return (optionValue != null) ? optionValue : "";

        }
        return null;
    }


    /**
     * Checks or converts a value to the Java class of the column's primitive type and throws
     * IncorrectDataTypeException for anything else. Null passes through for every type except
     * LONG, where it becomes 0.
     */
    private static Comparable<?> parseResultValue(
        DataColumn column,
        Comparable<?> value,
        TimeZone tz,
        Locale locale
    ) {
        
        DataColumnType columnType = column.getType();
        DataColumnPrimitiveType columnPrimitiveType = columnType.getPrimitiveType();

        switch (columnPrimitiveType)
        {
        case INTEGER:
            if (value != null) 
            {
                if (value instanceof BigDecimal)
                {
                    // BigDecimal is narrowed with intValue, which drops any fraction, so 7.9
                    // becomes 7.
                    value = ((Number) value).intValue();
                }
                else if (!(value instanceof Integer))
                {
                    throw new IncorrectDataTypeException(Integer.class, value);
                }
            }
            break;
            
        case LONG:
            if (value == null) 
            {
                // Null longs are stored as zero.
                value = 0l;
            }
            else if (!(value instanceof Long))
            {
                if (value instanceof Number) 
                {
                    // Any other Number, such as Integer or BigDecimal, is converted with
                    // longValue.
                    value = ((Number) value).longValue();
                }
                else 
                {
                    throw new IncorrectDataTypeException(Long.class, value);
                }
            }
            break;

        case DATE:
            if (value != null) {
                // DATE_TIME columns keep Timestamp values, while a String is parsed as yyyy-MM-dd
                // and yields a java.sql.Date rather than a Timestamp.
                if (columnType == DataColumnType.DATE_TIME)
                {
                    if (!(value instanceof Timestamp)) 
                    {
                        if (value instanceof String)
                        {
                            value = convertOneDate(
                                            (String)value,
                                            tz,
                                            locale
                                    );
                        }
                        else
                        {
                            throw new IncorrectDataTypeException(Timestamp.class, value);
                        }
                    }
                } 
                else if (!(value instanceof Date)) 
                {
                    if (value instanceof Timestamp) 
                    {
                        // Other date columns turn a Timestamp into a java.sql.Date with the same
                        // millisecond value.
                        value = new Date(((Timestamp)value).getTime());
                    }
                    else if (value instanceof String)
                    {
                        value = convertOneDate(
                                        (String)value,
                                        tz,
                                        locale
                                );
                    } 
                    else 
                    {
                        throw new IncorrectDataTypeException(Date.class, value);
                    }
                }
            }
            break;

        case DOUBLE:
            // Only BigDecimal is converted; other numeric classes such as Float or Integer are
            // rejected below.
            if (value instanceof BigDecimal) 
            {
                value = ((BigDecimal)value).doubleValue();
            }
            if (value != null && !(value instanceof Double)) 
            {
                throw new IncorrectDataTypeException(Double.class, value);
            }
            break;

        case STRING:
            if (value != null && !(value instanceof String))
            {
                throw new IncorrectDataTypeException(String.class, value);
            }
            break;

        default:
            // Reached for any primitive type not handled above.
            throw new IllegalArgumentException(
                    "Unknown data column type: " + columnType
            );
        }
        
        return value;
    }

    /**
     * Parses a yyyy-MM-dd string in the given zone and locale and returns it as a java.sql.Date; a
     * ParseException becomes IncorrectDataTypeException.
     */
    private static Date convertOneDate
        (
              String value,
              TimeZone tz,
              Locale locale
        ) {
        try
        {
            java.util.Date asJavaUtilDate = CalendarPeriods.parseDate( value,
                                                                       "yyyy-MM-dd",
                                                                       tz,
                                                                       locale
                                                                     );
            return new java.sql.Date(asJavaUtilDate.getTime());
        }
        catch (ParseException e)
        {
            throw new IncorrectDataTypeException(
                    "A date column contained invalid data", e);
        }
    }

    /**
     * Builds the per-column function map for Matrix.aggregate. Aggregate and time period columns
     * map to null and pivot columns to MatrixAggregateCommaSplice. Every other column maps to
     * MatrixAggregateSumDouble for FLOAT, INTEGER or HOURS, or to MatrixAggregateCount otherwise,
     * when there are groupings or the result is historical, and to null when neither holds.
     */
    private
        Map<DataColumn, MatrixAggregateFunction> calculateColumnOperationsForQuery
        (
            List<DataColumn> aggregateWithTimePeriodColumns,
            List<DataColumn> viewColumnsMapped
        )
    {
        Map<DataColumn, MatrixAggregateFunction> puzzeledOutOperations = new HashMap<DataColumn, MatrixAggregateFunction>();

        // set up aggregate columns: aggregate + time period fields
        for (DataColumn column : aggregateWithTimePeriodColumns)
        {
            puzzeledOutOperations.put(column, null);
        }

        // set up pivot columns
        for (DataColumn column : viewColumnsMapped)
        {
            // Put after the aggregate entries, so a column in both lists ends up with the comma
            // splice, which the check in initResultColumnsAndRows rejects.
            puzzeledOutOperations.put(column, MatrixAggregateCommaSplice.INSTANCE);
        }

        boolean hasGroupings = queryConfig.getGroupings().size() > 0;

        // set up the remaining columns
        for (DataColumn column : matrix.getColumns())
        {
            // Only columns in neither list get a function chosen here; contains relies on
            // DataColumn.equals.
            if (!aggregateWithTimePeriodColumns.contains(column)
                    && !viewColumnsMapped.contains(column))
            {
                if (hasGroupings || isHistorical)
                {
                    DataColumnType columnType = column.getType();

                    if (columnType == DataColumnType.FLOAT
                            || columnType == DataColumnType.INTEGER
                            || columnType == DataColumnType.HOURS)
                    {
                        puzzeledOutOperations.put(column, MatrixAggregateSumDouble.INSTANCE);
                    }
                    else
                    {
                        puzzeledOutOperations.put(column, MatrixAggregateCount.INSTANCE);
                    }
                }
                else
                {
                    puzzeledOutOperations.put(column, null);
                }
            }
        }

        return puzzeledOutOperations;
    }

    /**
     * Sets a formatted total on visible numeric columns that have totals enabled. DOUBLE columns
     * are summed as doubles and formatted as decimals; all others are summed as longs and
     * formatted as integer text.
     */
    public void addColumnTotal(DataColumn dataColumn,
            ReportRenderState reportContext, ReportFormat outputType,
            DisplayFormat displayFormat)
    {
        DataColumnType outputColumnType = dataColumn.getType();

        if (dataColumn.isHidden() || !outputColumnType.isNumericType()
                || !dataColumn.isEnableTotalCalculation())
        {
            return;
        }
        else
        {
            if (outputColumnType.getPrimitiveType() == DataColumnPrimitiveType.DOUBLE)
            {
                // Sums rows 0 up to rowCount of the current matrix, which is the aggregated one
                // when aggregation ran.
                Double total = MatrixAggregateSumDouble.INSTANCE.aggregate
                        (
                            matrix,
                            dataColumn,
                            0,
                            matrix.rowCount(),
                            null,
                            null,
                            0
                        );

                dataColumn.setDisplayTotal(ReportValueFormatter.formatDecimalValue
                        (total.doubleValue(), displayFormat, reportContext, outputType));
                
            }
            else
            {
                Long total = MatrixAggregateSumLong.INSTANCE.aggregate
                        (
                                matrix,
                                dataColumn,
                                0,
                                matrix.rowCount(),
                                null,
                                null,
                                0
                        );

                dataColumn.setDisplayTotal
                    (
                            ReportValueFormatter.formatIntegerText
                        (
                                total.toString(),
                                displayFormat,
                                reportContext,
                                outputType)
                            );
            }
        }
    }

    public QueryTemplate getQueryTemplate()
    {
        return queryTemplate;
    }

    public QueryConfig getQueryConfig()
    {
        return queryConfig;
    }

    /**
     * Another name for the historical flag.
     */
    public boolean getTransformDateColumns()
    {
        return isHistorical;
    }

    /**
     * Changing the flag alters later grouped summary results, because it picks the primary
     * grouping columns and enables the time period columns.
     */
    public void setTransformDateColumns(boolean transform)
    {
        isHistorical = transform;
    }

    /**
     * Returns the rows that compose the {@code QueryResult} object.
     */
    public List<List<String>> getResultRows()
    {
        return matrix.getResultRows();
    }

    public List<DataColumn> getResultColumns()
    {
        return matrix.getColumns();
    }

    public int getResultColumnsCount()
    {
        return matrix.columnCount();
    }

    /**
     * Delegates to the matrix; the summary methods treat a null result as an unknown column and
     * return zero.
     */
    private DataColumn getColumnByName(String aggregateResultColumnName)
    {
        return matrix.getColumnByName(aggregateResultColumnName);
    }

    /**
     * One entry per name, in the same order, holding whatever getColumnByName returns for it.
     */
    private List<DataColumn> convertColumnNamesToColumns(
            List<String> columnNames)
    {
        List<DataColumn> returnValue = new ArrayList<DataColumn>();
        for (String columnName : columnNames)
            returnValue.add(getColumnByName(columnName));
        return returnValue;
    }

    public List<String> getResultColumnNames()
    {
        List<String> columnNames = new ArrayList<String>();
        for (DataColumn column : matrix.getColumns())
        {
            columnNames.add(column.getCanonicalName());
        }
        return columnNames;
    }

    public long getResultRowsCount()
    {
        return matrix.rowCount();
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Java serialization hook. After an object is read, the transient template is looked up by key
     * through the plugin container. It stays null if the container or the template manager is
     * absent, and a missing template is only logged.
     */
    private Object readResolve()
    {
        ArsenalePluginContainerManager pluginContainerManager =
                ArsenalePluginContainerManager.getInstance();
        if (pluginContainerManager != null)
        {
            ReportTemplateManager reportTemplateManager =
                    pluginContainerManager.getComponent("reportTemplateManager",
                            ReportTemplateManager.class);
            if (reportTemplateManager != null)
            {
                queryTemplate =
                        reportTemplateManager.getQueryTemplateByKey(queryTemplateKey);
                if (queryTemplate == null)
                {
                    log.error("Could not deserialize QueryResult object due to missing QueryTemplate: "
                            + queryTemplateKey);
                }
            }
        }
        return this;
    }

    /**
     * Returns the columns containing aggregate operations.
     * 
     * @return columns containing aggregate operations
     */
    public List<DataColumn> getAggregateColumns()
    {
        return aggregateColumns;
    }

    public Matrix getMatrix()
    {
        return matrix;
    }

    /**
     * Replacing the matrix changes what every accessor and summary method reads.
     */
    public void setMatrix(Matrix matrix)
    {
        this.matrix = matrix;
    }

    /**
     * Returns a new marker result with canceled set and no data.
     */
    public static QueryResult getCanceledQueryResult()
    {
        return new QueryResult(true);
    }

    public boolean isManyToOne()
    {
        return manyToOne;
    }

    public Set<String> getResolvedIssueKeys()
    {
        return resolvedIssueKeys;
    }

    public void setManyToOne(boolean manyToOne)
    {
        this.manyToOne = manyToOne;
    }

    public void prepareToSerialize()
    {
        matrix.resizeToFit();
    }

    public boolean isHistorical()
    {
        return isHistorical;
    }
    
    /**
     * Replaces the configuration used by later grouped summary calls; the loaded matrix is not
     * rebuilt.
     */
    public void setQueryConfig(QueryConfig queryConfig) { 
        this.queryConfig = queryConfig;
    }
}
