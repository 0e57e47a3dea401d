/*
 * Subquery join for historical reports. It extends SubqueryQueryJoin so that each row is tied to a
 * date row (alias ADI) found from a date expression, adds date columns chosen by time period, and
 * limits rows to the parsed date range on that same expression. HistoricalQueryGenerator accepts
 * at most one view using this join per query and substitutes that view's alias for [SUBHIST].
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.join.SubqueryQueryJoin;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.query.views.QueryTimePeriod;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.ParsedDateRange;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HistoricalSubqueryJoin extends SubqueryQueryJoin {
    /**
     * SQL date expression used both in the [artdate] join tokens and in the date range condition.
     */
    private String dateAlias;
    /**
     * Synthetic id and type are null unless given through the seven-argument constructor, and
     * neither takes part in equals or hashCode.
     */
    private Long syntheticId;
    private DataColumnType type;

    public HistoricalSubqueryJoin(String dateAlias, QueryColumn[] columns, String joinClause, String whereClause, String[] groupBys) {
        this(dateAlias, columns, joinClause, whereClause, groupBys, null, null);
    }

    public HistoricalSubqueryJoin(String dateAlias, QueryColumn[] columns, String joinClause, String whereClause, String[] groupBys, Long customSynId, DataColumnType customType) {
        super(columns, joinClause, whereClause, groupBys);

        this.dateAlias = dateAlias;
        this.syntheticId = customSynId;
        this.type = customType;
    }

    @Override
    public Long getSyntheticCustomFieldId() {
        return syntheticId;
    }

    @Override
    public DataColumnType getType() {
        return type;
    }

    @Override
    public List<QueryColumn> columnsFor(QueryTimePeriod timePeriod) {
        // The base columns are copied into a new list before the date columns are appended.
        List<QueryColumn> columns = new ArrayList<QueryColumn>(super.columnsFor(timePeriod));

        switch (timePeriod) {
            // Any period not listed here gets year, month, day and date_id; WEEK reports the
            // week-based year under the name year, and every case ends with date_id.
            default:
                columns.add(new QueryColumn("ADI.year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.month", "month", CommonI18nKeys.monthKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.day", "day", CommonI18nKeys.dayKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.id", "date_id", CommonI18nKeys.dateIdKey, DataColumnType.INTEGER));
                break;
            case WEEK:
                columns.add(new QueryColumn("ADI.weekbasedyear", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.weekofyear", "weekofyear", CommonI18nKeys.weekKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.id", "date_id", CommonI18nKeys.dateIdKey, DataColumnType.INTEGER));
                break;
            case MONTH:
                columns.add(new QueryColumn("ADI.year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.month", "month", CommonI18nKeys.monthKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.id", "date_id", CommonI18nKeys.dateIdKey, DataColumnType.INTEGER));
                break;
            case QUARTER:
                columns.add(new QueryColumn("ADI.year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.quarter", "quarter", CommonI18nKeys.quarterKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.id", "date_id", CommonI18nKeys.dateIdKey, DataColumnType.INTEGER));
                break;
            case YEAR:
                columns.add(new QueryColumn("ADI.year", "year", CommonI18nKeys.yearKey, DataColumnType.INTEGER));
                columns.add(new QueryColumn("ADI.id", "date_id", CommonI18nKeys.dateIdKey, DataColumnType.INTEGER));
                break;
        }

        return columns;
    }

    @Override
    public String joinClauseFor(QueryTimePeriod timePeriod) {
        // The date row is matched on year, month and joinday, taken from the date expression
        // through [YEAR:], [MONTH:] and [DAY:] tokens.
        return super.joinClauseFor(timePeriod) +
                " INNER JOIN [artdate] ADI ON ADI.year=[YEAR:" + dateAlias + "] AND ADI.month=[MONTH:" + dateAlias + "] AND ADI.joinday=[DAY:" + dateAlias + "]";
    }

    @Override
    public String whereClauseFor(ParsedDateRange parsedRange) {
        String base = super.whereClauseFor(parsedRange);
        // A base of "1=1" or an empty base is dropped; otherwise it is parenthesised, so a base of
        // "x=1" yields "(x=1) AND <range> ".
        if(!base.equals("1=1") && !StringUtils.isEmpty(base)) {
            base = '(' + base +") AND ";
        } else {
            base = "";
        }
        base += DateQueryUtil.dateRangeCondition(dateAlias, parsedRange) + " ";
        return base;
    }

    @Override
    public int hashCode() {
        // dateAlias is folded into the base hash, matching its use in equals below.
        int hash = super.hashCode();
        hash = hash * 31 + dateAlias.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object otherObj) {
        if (!(otherObj instanceof HistoricalSubqueryJoin)) {
            return false;
        }

        HistoricalSubqueryJoin other = (HistoricalSubqueryJoin) otherObj;
        // Equality needs the same date expression and equality under the base join's equals.
        return dateAlias.equals(other.dateAlias) && super.equals(other);
    }
}
