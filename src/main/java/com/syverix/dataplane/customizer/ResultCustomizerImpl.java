/*
 * Exposes helper operations over a query result matrix. They cover view-to-column lookup, report
 * options, date-range and aggregation-period arithmetic in the current user's time zone, pivoting,
 * summing, computed columns, cell values and metadata, and user, group and comment lookups.
 * Several setters must run before the methods that read their state. setQueryResultSet fixes the
 * millisecond bounds used by isDateWithinRange, setQueryViewsAndParentTemplates fills the view-key
 * cache read by getColumnFromViewName, and setReportGeneratorParameters supplies the options
 * behind getConfigOption. Period methods branch on the query's QueryTimePeriod, and each branch
 * uses the same component layout.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.DateQueryUtil;
import com.syverix.dataplane.ViewEntry;
import com.syverix.dataplane.customizer.api.ResultCustomizer;
import com.syverix.dataplane.ReportParameters;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.query.QueryConfig;
import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixAggregateSumDouble;
import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.MatrixRow;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.query.views.QueryView;
import com.syverix.dataplane.report.InvalidReportRequestException;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.DisplayFormat;
import com.syverix.dataplane.util.I18nKey;
import com.syverix.dataplane.util.MapMap;
import com.syverix.dataplane.util.ParsedDateRange;
import com.syverix.dataplane.util.RenderingPermissionException;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import groovy.lang.Closure;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@GroovySandboxAccessible
public class ResultCustomizerImpl extends QueryResultSetAwareCustomizerImpl implements ResultCustomizer {
    private static final Logger log = LoggerFactory.getLogger(ResultCustomizerImpl.class);

    private ReportParameters reportGeneratorParameters;
    private List<ViewEntry> queryViewsAndParentTemplates;
    /**
     * Keyed by view key, holding the canonical name of that view's first column;
     * getColumnFromViewName resolves matrix columns only through this map.
     */
    private Map<String, String> cachedViewKeyToColumnNameMap;
    private CustomizerContext customizerContext;
    private TimeZone timeZone;
    /**
     * Localized "none" text, returned by valueOrNone for null or empty values.
     */
    private String noneVal;
    /**
     * Shared calendar in the user's time zone, reset by each getAggregationPeriodFromDate call, so
     * period components follow the user's local calendar rather than the server's.
     */
    private Calendar utilityCal;
    /**
     * Millisecond bounds for isDateWithinRange; both stay 0 when no date range is set, so only a
     * time of exactly 0 ms then counts as within range.
     */
    private long dateFrom;
    private long dateTo;

    public ResultCustomizerImpl(CustomizerContext customizerContext) {
        super(customizerContext);
        this.customizerContext = customizerContext;
        this.timeZone = customizerContext.getCurrentUserTimeZone();
        this.cachedViewKeyToColumnNameMap = new HashMap<String, String>();
        this.noneVal = customizerContext.getText(new I18nKey("com.syverix.dataplane.reportValue.none"));
        this.utilityCal = new GregorianCalendar();
        this.utilityCal.setTimeZone(customizerContext.getCurrentUserTimeZone());
    }

    @Override
    public void setQueryResultSet(QueryResultSet queryResultSet) {
        super.setQueryResultSet(queryResultSet);
        // The range comes from the primary query only; with no parsed range the previous bounds
        // are left untouched.
        ParsedDateRange dr = queryResultSet.getPrimaryQueryResult().getQueryConfig().getParsedDateRange();
        if (dr != null) {
            // From is pulled back to the start of its day and to is pushed to the end of its day,
            // so a range ending on a given day includes times late on that day.
            dateFrom = AppUtil.truncateDate(dr.getDateFromCal()).getTimeInMillis();
            dateTo   = AppUtil.endOfDay(dr.getDateToCal()).getTimeInMillis();
        }
    }

    public void setQueryViewsAndParentTemplates(List<ViewEntry> queryViewsAndParentTemplates) {
        this.queryViewsAndParentTemplates = queryViewsAndParentTemplates;
        // Cleared first, so keys from an earlier list do not survive a new call.
        cachedViewKeyToColumnNameMap.clear();
        for (ViewEntry viewEntry : queryViewsAndParentTemplates) {
            QueryView view = viewEntry.getView();
            if (view != null) {
                QueryColumn[] queryColumns = view.getColumns();
                // Views with no columns get no entry, and a later view with the same key
                // overwrites an earlier one.
                if (queryColumns.length > 0)
                    cachedViewKeyToColumnNameMap.put(view.getKey(), queryColumns[0].getCanonicalName());
            }
        }
    }

    @Override
    public DataColumn getColumnFromViewName(String viewName) throws CustomizerException {
        // A view key that was never cached gives a null column name here; the exception below is
        // raised whenever the matrix returns no column.
        String canonicalColumnName = cachedViewKeyToColumnNameMap.get(viewName);
        DataColumn col = getMatrix().getColumnByName(canonicalColumnName);
        if (col == null)
            throw new CustomizerException("The column requested in getColumnFromViewName(\"" + viewName + "\") could not be found");
        return col;
    }

    @Override
    public String getStatusFromNumber(String statusId) {
        if (statusId == null) {
            return null;
        }
        // A null id and an id unknown to the status manager both yield null rather than an
        // exception.
        Status status = customizerContext.getStatusManager().getStatus(statusId);
        return status != null ? status.getName() : null;
    }

    public void setReportGeneratorParameters(ReportParameters reportGeneratorParameters) {
        this.reportGeneratorParameters = reportGeneratorParameters;
    }

    @Override
    public List<String> getConfigOption(String optionName) {
        return reportGeneratorParameters.getValues(optionName);
    }

    @Override
    public String getSingleConfigOption(String optionName) {
        // Any InvalidReportRequestException from getSingleValue is turned into null, so callers
        // cannot tell that case from an absent option.
        try {
            return reportGeneratorParameters.getSingleValue(optionName);
        } catch (InvalidReportRequestException e) {
            return null;
        }
    }

    @Override
    public QueryConfig getQueryConfig() {
        return getQueryResultSet().getPrimaryQueryResult().getQueryConfig();
    }

    @Override
    public ReportDateRange getReportDateRange() {
        ParsedDateRange dateRange = getQueryConfig().getParsedDateRange();
        QueryTimePeriod timePeriod = getQueryConfig().getTimePeriod();
        // Null unless both the parsed range and the time period are set.
        if (dateRange == null || timePeriod == null)
            return null;
        return new ReportDateRange(dateRange, timePeriod);
    }

    @Override
    public List<ReportAggregationPeriod> getReportAggregationPeriods() {
        List<ReportAggregationPeriod> aggregationPeriods = new ArrayList<ReportAggregationPeriod>();
        ParsedDateRange dateRange = getQueryConfig().getParsedDateRange();
        QueryTimePeriod timePeriod = getQueryConfig().getTimePeriod();
        // fromDate is the cursor each case below moves forward with add(); toDate is only read.
        Calendar fromDate = dateRange.getDateFromCal();
        Calendar toDate = dateRange.getDateToCal();
        switch (timePeriod) {
            case YEAR:
                // Starting from the first of January, the loop adds one entry per calendar year up
                // to and including toDate's year.
                fromDate.set(Calendar.MONTH, 0);
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                while (fromDate.get(Calendar.YEAR) <= toDate.get(Calendar.YEAR)) {
                    aggregationPeriods.add(new ReportAggregationPeriod(fromDate.get(Calendar.YEAR)));
                    fromDate.add(Calendar.YEAR, 1);
                }
                break;
            case MONTH:
                // Months are stored 1-based. For example, mid-November of year Y to early February
                // of Y+1 yields (Y,11), (Y,12), (Y+1,1), (Y+1,2).
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                while ((fromDate.get(Calendar.YEAR) < toDate.get(Calendar.YEAR)) ||
                       ((fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) &&
                        (fromDate.get(Calendar.MONTH) <= toDate.get(Calendar.MONTH)))) {
                    aggregationPeriods.add(new ReportAggregationPeriod(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH)+1));
                    fromDate.add(Calendar.MONTH, 1);
                }
                break;
            case DAY:
                // The loop compares only year, month and day fields, so the time of day on either
                // bound does not affect which days are produced; toDate's own day is included.
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                while ((fromDate.get(Calendar.YEAR) < toDate.get(Calendar.YEAR)) ||
                       ((fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) &&
                               (fromDate.get(Calendar.MONTH) < toDate.get(Calendar.MONTH))) ||
                       ((fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) &&
                               (fromDate.get(Calendar.MONTH) == toDate.get(Calendar.MONTH)) &&
                               (fromDate.get(Calendar.DAY_OF_MONTH) <= toDate.get(Calendar.DAY_OF_MONTH)))) {
                    aggregationPeriods.add(new ReportAggregationPeriod(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH)+1, fromDate.get(Calendar.DAY_OF_MONTH)));
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case WEEK:
                fromDate.set(Calendar.HOUR_OF_DAY, 0);
                fromDate.set(Calendar.MINUTE, 0);
                // Weeks are ordered by getWeekAdjustedYear paired with WEEK_OF_YEAR, since in
                // java.util.Calendar a late-December day can carry week 1; each entry is (adjusted
                // year, week).
                while ((getWeekAdjustedYear(fromDate) < getWeekAdjustedYear(toDate)) ||
                       ((getWeekAdjustedYear(fromDate) == getWeekAdjustedYear(toDate)) &&
                        (fromDate.get(Calendar.WEEK_OF_YEAR) <= toDate.get(Calendar.WEEK_OF_YEAR)))) {
                    aggregationPeriods.add(new ReportAggregationPeriod(getWeekAdjustedYear(fromDate), fromDate.get(Calendar.WEEK_OF_YEAR)));
                    fromDate.add(Calendar.WEEK_OF_YEAR, 1);
                }
                break;
            case QUARTER:
                fromDate.set(Calendar.DAY_OF_MONTH, 1);
                // The month snaps back to the first month of its quarter: August (zero-based 7)
                // gives 7/3*3 = 6, July, and is labelled quarter 7/3+1 = 3; the cursor then
                // advances three months at a time.
                fromDate.set(Calendar.MONTH, (fromDate.get(Calendar.MONTH)/3)*3);
                while ((fromDate.get(Calendar.YEAR) < toDate.get(Calendar.YEAR)) ||
                       ((fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) &&
                        (fromDate.get(Calendar.MONTH)/3 <= toDate.get(Calendar.MONTH)/3))) {
                    aggregationPeriods.add(new ReportAggregationPeriod(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH)/3+1));
                    fromDate.add(Calendar.MONTH, 3);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid QueryTimePeriod: " + timePeriod);
        }
        return aggregationPeriods;
    }

    /**
     * Passes calendar year, 1-based month and week number to DateQueryUtil.adjustWeekYear and
     * returns its result as the week's year.
     */
    private static int getWeekAdjustedYear(Calendar cal) {
        return DateQueryUtil.adjustWeekYear(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.WEEK_OF_YEAR));
    }

    @Override
    public List<DataColumn> createTimePeriodColumns() {
        return DateQueryUtil.periodDataColumns(getQueryConfig().getTimePeriod(), customizerContext.getI18nResolver());
    }

    @Override
    public DataColumn[] getTimePeriodColumns() throws CustomizerException {
        // Canonical names come from DateQueryUtil for the query's time period; each must already
        // exist in the current matrix, and the first missing one throws CustomizerException.
        QueryColumn[] queryColumns = DateQueryUtil.periodColumnsSimple("AD", getQueryConfig().getTimePeriod(), false);
        DataColumn[] dataColumns = new DataColumn[queryColumns.length];
        for (int i = 0; i < dataColumns.length; i++) {
            dataColumns[i] = getColumnOrThrowException(queryColumns[i].getCanonicalName());
        }
        return dataColumns;
    }

    @Override
    public ReportAggregationPeriod getAggregationPeriodFromDate(Date date) {
        QueryTimePeriod timePeriod = getQueryConfig().getTimePeriod();
        // Reuses the shared utilityCal, so components match the user's time zone and the layout
        // that getReportAggregationPeriods builds for the same period type.
        utilityCal.setTime(date);
        switch (timePeriod) {
            case YEAR:
                return new ReportAggregationPeriod(utilityCal.get(Calendar.YEAR));
            case MONTH:
                return new ReportAggregationPeriod(utilityCal.get(Calendar.YEAR), utilityCal.get(Calendar.MONTH)+1);
            case DAY:
                return new ReportAggregationPeriod(utilityCal.get(Calendar.YEAR), utilityCal.get(Calendar.MONTH)+1, utilityCal.get(Calendar.DAY_OF_MONTH));
            case WEEK:
                return new ReportAggregationPeriod(getWeekAdjustedYear(utilityCal), utilityCal.get(Calendar.WEEK_OF_YEAR));
            case QUARTER:
                return new ReportAggregationPeriod(utilityCal.get(Calendar.YEAR), utilityCal.get(Calendar.MONTH)/3+1);
            default:
                throw new IllegalArgumentException("Invalid QueryTimePeriod: " + timePeriod);
        }
    }

    @Override
    public boolean isDateWithinRange(Date date) {
        long t = date.getTime();
        return t >= dateFrom && t <= dateTo;
    }

    @Override
    public void writeAggregationPeriodComponentsToColumns(Matrix table, int rowIndex, ReportAggregationPeriod aggregationPeriod) {
        QueryTimePeriod timePeriod = getQueryConfig().getTimePeriod();
        // All five columns are looked up up front, but only those the period type needs are
        // written; component 0 is always the year.
        DataColumn yearCol = table.getColumnByName("year");
        DataColumn monthCol = table.getColumnByName("month");
        DataColumn dayCol = table.getColumnByName("day");
        DataColumn weekCol = table.getColumnByName("weekofyear");
        DataColumn quarterCol = table.getColumnByName("quarter");
        switch (timePeriod) {
            case YEAR:
                table.setValue(rowIndex, yearCol, aggregationPeriod.get(0));
                break;
            case MONTH:
                table.setValue(rowIndex, yearCol, aggregationPeriod.get(0));
                table.setValue(rowIndex, monthCol, aggregationPeriod.get(1));
                break;
            case DAY:
                table.setValue(rowIndex, yearCol, aggregationPeriod.get(0));
                table.setValue(rowIndex, monthCol, aggregationPeriod.get(1));
                table.setValue(rowIndex, dayCol, aggregationPeriod.get(2));
                break;
            case WEEK:
                table.setValue(rowIndex, yearCol, aggregationPeriod.get(0));
                table.setValue(rowIndex, weekCol, aggregationPeriod.get(1));
                break;
            case QUARTER:
                table.setValue(rowIndex, yearCol, aggregationPeriod.get(0));
                table.setValue(rowIndex, quarterCol, aggregationPeriod.get(1));
                break;
            default:
                throw new IllegalArgumentException("Invalid QueryTimePeriod: " + timePeriod);
        }
    }

    @Override
    public void convertDateToColumns(Matrix table, DataColumn dateColumn, DataColumn yearColumn, DataColumn monthColumn) {
        // A fresh calendar in the user's time zone; month values written below are 1-based.
        Calendar c = new GregorianCalendar();
        c.setTimeZone(timeZone);
        int rowCount = table.rowCount();
        for (int i = 0; i < rowCount; i++) {
            // Cells of dateColumn must hold Timestamp values; null cells are skipped and leave
            // year and month unset.
            java.sql.Timestamp d = (Timestamp)table.getValue(i, dateColumn);
            if (d != null) {
                c.setTime(d);
                table.setValue(i, yearColumn, c.get(Calendar.YEAR));
                table.setValue(i, monthColumn, c.get(Calendar.MONTH)+1);
            }
        }
    }

    @Override
    public DataColumn getIssueColumn() {
        return getMatrix().getIssueColumn();
    }

    /**
     * Sort key for pivot result columns, comparing sortIndex when both sides have one and
     * otherwise case-insensitive column name.
     */
    class SortableColumn implements Comparable {
        private DataColumn column;
        private Long sortIndex;

        public SortableColumn(DataColumn col, Long sortIndex) {
            this.column = col;
            this.sortIndex = sortIndex;
        }

        public int compareEntries(SortableColumn other) {
            if (sortIndex != null && other.sortIndex != null) {
                // The long difference is reduced to -1, 0 or 1 instead of being cast to int, so
                // large gaps cannot overflow the result.
                final long diff = sortIndex - other.sortIndex;
                return diff < 0 ? -1 : (diff == 0 ? 0 : 1);
            }
            // If either side lacks a sortIndex, ordering falls back to name, even when the other
            // side has an index.
            return column.getName().compareToIgnoreCase(other.column.getName());
        }

        public DataColumn getColumn() {
            return column;
        }

        @Override
        public int compareTo(Object other) {
            return compareEntries((SortableColumn)other);
        }
    }

    private Long getColumnSortIndex(CustomizerContext context, DataColumnType type, String value) {
        // Priority ordinals are negated so the ascending sort places the higher ordinal first:
        // ordinals 1 and 3 become -1 and -3, putting the ordinal-3 column ahead. Status ordinals
        // keep their order, and other column types return null and sort by name.
        if (type == DataColumnType.PRIORITY)
            return -context.getSortOrderHelper().mapPriorityToOrdinal(value);
        if (type == DataColumnType.STATUS)
            return context.getSortOrderHelper().mapStatusToOrdinal(value);
        return null;        // No defined special sort index
    }

    @Override
    public Matrix pivot(Matrix table,
                      DataColumn keyCol,
                      DataColumn aCol,
                      DataColumn bCol,
                      DataColumn cCol,
                      PivotAggregateFunction aggregateFunction) {
        // Cells keyed by the aCol value (result row) and the display text of the bCol value
        // (result column), each holding a count, issue keys and optional values.
        MapMap<Comparable, String, CountAndIssueList> dMap = new MapMap<Comparable, String, CountAndIssueList>();
        Map<String, String> bDisplayCache = new HashMap<String, String>();
        // Values from cCol are aggregated only when both cCol and aggregateFunction are given;
        // otherwise each cell holds a row count.
        boolean useValues = (cCol != null) && (aggregateFunction != null);
        int rc = table.rowCount();
        for (int i = 0; i < rc; i++) {
            String keyStr = (keyCol != null) ? table.getValue(i, keyCol).toString() : null;
            Comparable vertVal = table.getValue(i, aCol);
            Comparable bValInternal = table.getValue(i, bCol);
            // Null bCol values become a null cache key, which HashMap accepts.
            String bValInternalStr = stringValueOrNull(bValInternal);
            String bVal;
            // Each distinct internal value is rendered to plain text once. Distinct internal
            // values with the same display text merge into one result column.
            bVal = bDisplayCache.get(bValInternalStr);
            if (bVal == null) {
                try {
                    bVal = bCol.toDisplayValueWithSpecificDisplayFormat(bValInternalStr, DisplayFormat.PLAIN_TEXT, customizerContext, ReportFormat.HTML);
                    bDisplayCache.put(bValInternalStr, bVal);
                } catch (RenderingPermissionException e) {
                    // A permission failure gives an empty label that is not cached, so rendering
                    // is retried for later rows with that value.
                    bVal = "";
                }
            }
            CountAndIssueList ent = dMap.get(vertVal, bVal);
            if (ent == null) {
                ent = new CountAndIssueList();
                dMap.put(vertVal, bVal, ent);
            }
            ent.incrementCount();
            ent.addIssue(keyStr);
            if (useValues)
                ent.addValue(table.getValue(i, cCol));
        }
        Matrix result = new MatrixImpl(16);
        // The first result column copies aCol's canonical name and type; the remaining columns are
        // named by bCol display text.
        DataColumn aResultCol = new DataColumn(aCol.getCanonicalName(), aCol.getType());
        result.addColumn(aResultCol);
        List<String> bKeys = new ArrayList<String>(dMap.uniqueBKeys());
        List<SortableColumn> bResultCols = new ArrayList<SortableColumn>();
        for (String s : bKeys) {
            // Aggregated cells are FLOAT and counted cells are LONG.
            DataColumn col = new DataColumn(s, useValues ? DataColumnType.FLOAT : DataColumnType.LONG);
            Long sortVal = getColumnSortIndex(customizerContext, bCol.getType(), s);
            bResultCols.add(new SortableColumn(col, sortVal));
        }
        // Orders the bCol columns by status or priority ordinal when available, else
        // alphabetically. For rows (x,Open), (x,Open), (y,Closed) the result has row x with
        // Open=2, Closed=0 and row y with Open=0, Closed=1.
        Collections.sort(bResultCols);
        for (SortableColumn c : bResultCols) {
            result.addColumn(c.getColumn());
        }
        Set<Comparable> aKeys = dMap.keySet();
        // Stands in for combinations with no rows: its count is zero and its value list empty.
        CountAndIssueList emptyEntry = new CountAndIssueList();
        for (Comparable a : aKeys) {
            Map<String, CountAndIssueList> bKeyMap = dMap.getMapFor(a);
            int ri = result.addRow();
            result.setValue(ri, aResultCol, a);
            for (String bKey : bKeys) {
                CountAndIssueList et = bKeyMap.get(bKey);
                if (et == null)
                    et = emptyEntry;
                DataColumn destCol = result.getColumnByName(bKey);
                Comparable aggVal;
                if (useValues) {
                    // The aggregate function receives every collected cCol value for the cell,
                    // possibly none for empty combinations.
                    aggVal = aggregateFunction.aggregate(et.getValues());
                } else {
                    aggVal = et.getCount();
                }
                result.setValue(ri, destCol, aggVal);
                String issKeys = et.getIssueList();
                // Drilldown metadata is attached only when the cell collected at least one issue
                // key.
                if (issKeys.length() > 0)
                    result.setMetadata(ri, destCol, "drilldown", issKeys);
            }
        }
        return result;
    }

    @Override
    public double sum(Matrix table, String column) throws CustomizerException {
        return sum(table, getColumnOrThrowException(column));
    }

    @Override
    public double sum(Matrix table, DataColumn column) {
        // Sums the column over every row of the table and converts the aggregate result to double.
        return ((Number)(MatrixAggregateSumDouble.INSTANCE.aggregate(table, column, 0, table.rowCount(), null, null, 0))).doubleValue();
    }

    @Override
    public List<Comment> getCommentsForIssue(Issue issue) {
        // The current user is converted to ApplicationUser and passed with the issue to the
        // comment manager.
        ApplicationUser user = AppUser.toApplicationUser(customizerContext.getCurrentUser());
        return customizerContext.getCommentManager().getCommentsForUser(issue, user);
    }

    @Override
    public Collection<Group> getGroupsForUser(String userKey) {
        AppUser user = customizerContext.getAppUserManager().getUserByKey(userKey);
        // Returns null, not an empty collection, when no user has this key; the by-name variant
        // below behaves the same way.
        return user != null ? customizerContext.getAppPermissionsAndGroupsManager().getGroupsForUser(user) : null;
    }

    @Override
    public Collection<Group> getGroupsForUserByName(String userName) {
        AppUser user = customizerContext.getAppUserManager().getUserByUserName(userName);
        return user != null ? customizerContext.getAppPermissionsAndGroupsManager().getGroupsForUser(user) : null;
    }

    /**
     * Resolves the name through the inherited getColumn; the varargs variant below calls this once
     * per name and stops at the first missing one.
     */
    private DataColumn getColumnOrThrowException(String colName) throws CustomizerException {
        DataColumn col = getColumn(colName);
        if (col == null)
            throw new CustomizerException("Requested column name \"" + colName + "\" does not exist");
        return col;
    }

    @Override
    public DataColumn[] getColumnOrThrowException(String... colName) throws CustomizerException {
        DataColumn[] columns = new DataColumn[colName.length];
        for (int i = 0; i < columns.length; i++)
            columns[i] = getColumnOrThrowException(colName[i]);
        return columns;
    }

    @Override
    public DataColumn addColumn(String name, DataColumnType type) {
        return addColumn(getMatrix(), name, type, -1, null);
    }

    @Override
    public DataColumn addColumn(Matrix table, String name, DataColumnType type) {
        return addColumn(table, name, type, -1, null);
    }

    @Override
    public DataColumn addColumn(String name, DataColumnType type, Closure source) {
        return addColumn(getMatrix(), name, type, -1, source);
    }

    @Override
    public DataColumn addColumn(Matrix table, String name, DataColumnType type, Closure source) {
        return addColumn(table, name, type, -1, source);
    }

    @Override
    public DataColumn addColumn(String name, DataColumnType type, int position, Closure source) {
        return addColumn(getMatrix(), name, type, position, source);
    }

    @Override
    public DataColumn addColumn(Matrix table, String name, DataColumnType type, int position, Closure source) {
        DataColumn col = new DataColumn(name, type);
        // Position -1, used by all shorter overloads, appends after the last column; the overloads
        // without a table target getMatrix().
        table.insertColumn(col, position != -1 ? position : table.columnCount());
        if (source != null) {
            for (int i = 0; i < table.rowCount(); i++) {
                // The closure is called once per row with a MatrixRow for that row and the new
                // column, and its return value becomes the cell.
                Object o = source.call(new MatrixRow(table, i), col);
                Comparable oval;
                // Null or Comparable results are accepted. Otherwise the column is already in the
                // table, earlier rows keep their values, and the exception names the failing row.
                if (o != null && !(o instanceof Comparable)) {
                    throw new IllegalArgumentException("Value added to row " + i + " must "
                            +"be an instance of Comparable, but got instead " + o.getClass().getName());
                } else {
                    oval = (Comparable)o;
                }
                // Values go through setValue, so they are stored with setValuePermissive like
                // every other write here.
                setValue(table, i, col, oval);
            }
        }
        return col;
    }

    @Override
    public void setMetadata(int row, String col, String metadataKey, Object metadataValue) throws CustomizerException {
        // Name-based metadata access throws CustomizerException for unknown columns, while the
        // DataColumn variants pass straight to the matrix.
        DataColumn dataColumn = getColumnOrThrowException(col);
        getMatrix().setMetadata(row, dataColumn, metadataKey, metadataValue);
    }

    @Override
    public void setMetadata(int row, DataColumn col, String metadataKey, Object metadataValue) {
        getMatrix().setMetadata(row, col, metadataKey, metadataValue);
    }

    @Override
    public Object getMetadata(int row, String col, String metadataKey) throws CustomizerException {
        DataColumn dataColumn = getColumnOrThrowException(col);
        return getMatrix().getMetadata(row, dataColumn, metadataKey);
    }


    @Override
    public Object getMetadata(int row, DataColumn col, String metadataKey) {
        return getMatrix().getMetadata(row, col, metadataKey);
    }

    @Override
    public void setValue(int row, String col,  Comparable value) throws CustomizerException {
        setValue(getMatrix(), row, getColumnOrThrowException(col), value);
    }

    @Override
    public void setValue(int row, DataColumn col, Comparable value) {
        setValue(getMatrix(), row, col, value);
    }

    @Override
    public void setValue(Matrix table, int row, DataColumn col, Comparable value) {
        // All setValue overloads end here, so every customizer write uses the matrix's permissive
        // setter.
        table.setValuePermissive(row, col, value);
    }

    /**
     * Null and empty string both map to noneVal; any other value is returned via toString.
     */
    private String valueOrNone(Comparable o) {
        if (o != null) {
            String s = o.toString();
            if (!StringUtils.isEmpty(s))
                return s;
        }
        return noneVal;
    }

    private String stringValueOrNull(Comparable o) {
        if (o != null)
            return o.toString();
        else
            return null;
    }

    @Override
    public String getUserNameForColumn(DataColumn column) {
        return getQueryResultSet().getUserNameForColumn(column, customizerContext);
    }

    @Override
    public java.sql.Date truncateDate(Date date) {
        // Truncation of a Date uses the current user's time zone, while the Calendar variant below
        // passes no zone.
        return AppUtil.truncateDate(date, customizerContext.getCurrentUserTimeZone());
    }

    @Override
    public Calendar truncateDate(Calendar date) {
        return AppUtil.truncateDate(date);
    }

    @Override
    public void truncateDates(Matrix table, DataColumn column) {
        // Replaces each non-null cell in place with its truncated date; cells must hold Date
        // values for the cast.
        for (int i = 0; i < table.rowCount(); i++) {
            Date oval = (Date)table.getValue(i, column);
            if (oval != null) {
                table.setValue(i, column, truncateDate(oval));
            }
        }
    }

}
