/*
 * Builds SQL text fragments and column lists for grouping rows by day, week, month, quarter or
 * year against the artdate table. periodMatchCondition and selectDistinctDays are combined by
 * rightJoinOnPeriod into one join clause. periodColumns and periodDataColumns describe the same
 * per-period aliases (year, month, weekofyear, quarter, day) on the query side and the data side.
 * Every value is concatenated straight into the returned string, so callers must pass ready-made
 * SQL pieces. For weeks, a jira5 or grouping flag switches the year comparison to the
 * weekbasedyear column.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryColumnFlag;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static and keep no state.
 */
public class DateQueryUtil
{
    /**
     * ids must be a non-empty, comma-separated list, or the IN clause is empty. Rows whose joinday
     * is -1 are excluded.
     */
    public static String selectDistinctDays(final String ids, final String columns)
    {
        return "SELECT DISTINCT " + columns + " FROM [artdate] WHERE joinday != -1 AND id IN (" + ids + ") ";
    }

    /**
     * The default branch covers DAY and any period not listed, matching on year, month and day.
     * For MONTH with tables d and t the result is "d.year=t.year AND d.month=t.month ". The
     * trailing space lets callers append more SQL directly.
     */
    public static String periodMatchCondition(final String leftTable, final String rightTable, final QueryTimePeriod timePeriod, final Boolean jira5 )
    {
        String condition = "";
        switch (timePeriod) {
            default:
                condition += leftTable + ".year=" + rightTable + ".year";
                condition += " AND " + leftTable + ".month=" + rightTable + ".month";
                condition += " AND " + leftTable + ".day=" + rightTable + ".day ";
                break;
            case WEEK:
                // For weeks, the left year is compared with the right table's weekbasedyear when
                // jira5 is true. jira5 must be non-null on this path, since it is unboxed.
                condition += leftTable + ".year=" + rightTable + (jira5 ? ".weekbasedyear" : ".year");
                condition += " AND " + leftTable + ".weekofyear=" + rightTable + ".weekofyear ";
                break;
            case MONTH:
                condition += leftTable + ".year=" + rightTable + ".year";
                condition += " AND " + leftTable + ".month=" + rightTable + ".month ";
                break;
            case QUARTER:
                condition += leftTable + ".year=" + rightTable + ".year";
                condition += " AND " + leftTable + ".quarter=" + rightTable + ".quarter ";
                break;
            case YEAR:
                condition += leftTable + ".year=" + rightTable + ".year ";
                break;
        }
        return condition;
    }

    /**
     * Compares against bracketed YEAR, MONTH and DAY tokens built from dateType, rather than
     * against another table's columns. For leftTable d and dateType x the first term is
     * "d.year=[YEAR:x]".
     */
    public static String dayPlaceholderCondition(final String leftTable, final String dateType)
    {
        String condition = "";

        condition += leftTable + ".year=[YEAR:" + dateType + "]";
        condition += " AND " + leftTable + ".month=[MONTH:" + dateType + "]";
        condition += " AND " + leftTable + ".day=[DAY:" + dateType + "] ";

        return condition;
    }

    /**
     * Produces "RIGHT JOIN ( SELECT DISTINCT … ) leftTable ON " followed by the period match. The
     * distinct-days subquery is aliased as leftTable, so the match condition refers to its
     * columns.
     */
    public static String rightJoinOnPeriod(final String leftTable, final String rightTable, final QueryTimePeriod period, final String ids, final Boolean jira5 )
    {
        String join = "";

        join += "RIGHT JOIN ( " + selectDistinctDays(ids, period.getDmapColumns()) + ") " + leftTable + " ON ";
        join += periodMatchCondition(leftTable, rightTable, period, jira5);

        return join;
    }

    /**
     * Returns one column per period component, in the same order as periodDataColumns. Every
     * column is flagged DO_NOT_HOIST and AGGREGATE.
     */
    public static QueryColumn[] periodColumns(final String tableName, final QueryTimePeriod period, final boolean grouping, final boolean doNotDisplay)
    {
        switch (period) {
            default:
                return new QueryColumn[] { new QueryColumn(tableName + ".year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                           new QueryColumn(tableName + ".month", "month", CommonI18nKeys.monthKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                           new QueryColumn(tableName + ".day", "day", CommonI18nKeys.dayKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };

            case WEEK:
                if ( grouping ) {
                    // When grouping weeks, the year alias reads weekbasedyear and carries a .year
                    // column as its fifth argument, where every other column passes null.
                    return new QueryColumn[] { new QueryColumn(tableName + ".weekbasedyear", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER,
                                                  new QueryColumn(tableName + ".year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                                               QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                               new QueryColumn(tableName + ".weekofyear", "weekofyear", CommonI18nKeys.weekKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };
                }
                // Outside grouping, doNotDisplay alone chooses between the weekbasedyear and year
                // columns for the week's year.
                return new QueryColumn[] { new QueryColumn(tableName + (doNotDisplay ? ".weekbasedyear" : ".year"), "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                           new QueryColumn(tableName + ".weekofyear", "weekofyear", CommonI18nKeys.weekKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };
            case MONTH:
                return new QueryColumn[] { new QueryColumn(tableName + ".year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                           new QueryColumn(tableName + ".month", "month", CommonI18nKeys.monthKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };

            case QUARTER:
                return new QueryColumn[] { new QueryColumn(tableName + ".year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE),
                                           new QueryColumn(tableName + ".quarter", "quarter", CommonI18nKeys.quarterKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };

            case YEAR:
                return new QueryColumn[] { new QueryColumn(tableName + ".year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER, null, QueryColumnFlag.DO_NOT_HOIST, QueryColumnFlag.AGGREGATE) };
        }
    }

    /**
     * Passes jira5 as the grouping flag, so a true jira5 yields the grouped week columns. A null
     * jira5 fails when unboxed.
     */
    public static QueryColumn[] periodColumnsSimple(final String leftTable, final QueryTimePeriod period, final Boolean jira5)
    {
        return periodColumns(leftTable, period, jira5, false );
    }

    /**
     * The names and order match the aliases produced by periodColumns for the same period. The
     * default branch covers DAY.
     */
    public static List<DataColumn> periodDataColumns(final QueryTimePeriod period, final I18nResolver i18n)
    {
        List<DataColumn> dataColumns = new ArrayList<DataColumn>();

        switch (period) {
            case WEEK:
                dataColumns.add(new DataColumn("year", DataColumnType.INTEGER));
                dataColumns.add(new DataColumn("weekofyear", DataColumnType.INTEGER));
                break;
            case MONTH:
                dataColumns.add(new DataColumn("year", DataColumnType.INTEGER));
                dataColumns.add(new DataColumn("month", DataColumnType.INTEGER));
                break;
            case QUARTER:
                dataColumns.add(new DataColumn("year", DataColumnType.INTEGER));
                dataColumns.add(new DataColumn("quarter", DataColumnType.INTEGER));
                break;
            case YEAR:
                dataColumns.add(new DataColumn("year", DataColumnType.INTEGER));
                break;
            default:
                dataColumns.add(new DataColumn("year", DataColumnType.INTEGER));
                dataColumns.add(new DataColumn("month", DataColumnType.INTEGER));
                dataColumns.add(new DataColumn("day", DataColumnType.INTEGER));
        }

        return dataColumns;
    }

    /**
     * Both bounds are inclusive. The field alias and both dates are wrapped in bracketed TODATE
     * and DATE tokens instead of literal SQL.
     */
    public static String dateRangeCondition(final String fieldAlias, final ParsedDateRange parsedDateRange)
    {
        String sql = "[TODATE:" + fieldAlias + "] >= [DATE:" + parsedDateRange.getDateFromSql() + "]";
        sql += " AND [TODATE:" + fieldAlias + "] <= [DATE:" + parsedDateRange.getDateToSql() + "]";
        return sql;
    }

    // Corrects the year for weeks that cross a year boundary.
    public static int adjustWeekYear( int year, int month, int weekOfYear )
    {
        // A December day in week 1 of year Y returns Y+1, and a January day in week 52 or 53
        // returns Y-1. Any other combination returns year unchanged.
        if ( weekOfYear == 1 && month == 12 ) {
            year++;
        } else if (weekOfYear >= 52 && month == 1 ) {
            year--;
        }
        return year;
    }
}
