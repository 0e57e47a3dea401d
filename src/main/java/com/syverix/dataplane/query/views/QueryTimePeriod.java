/*
 * Lists the grouping periods for time-based queries. Each period carries three SQL fragments: the
 * getDmapColumns list naming a period, the id column expression, and the column holding the
 * period's first date. WEEK, MONTH, QUARTER and YEAR alias their id, and WEEK also its year
 * column, so every period except NONE exposes columns named year and id, as DAY does. toString
 * gives the lowercase value.
 */
package com.syverix.dataplane.query.views;

public enum QueryTimePeriod {
    DAY("day", "year, month, day", "id", "fulldate"),
    WEEK("week", "weekbasedyear AS year, weekofyear", "idbeginweek AS id", "beginweek"),
    MONTH("month", "year, month", "idbeginmonth AS id", "beginmonth"),
    QUARTER("quarter", "year, quarter", "idbeginquarter AS id", "beginquarter"),
    YEAR("year", "year", "idbeginyear AS id", "beginyear"),
    /**
     * All three fragments are empty strings.
     */
    NONE("none", "", "", "");

    private QueryTimePeriod(final String enumValue, final String dmapColumns, final String idColumn,
                            final String periodBeginColumn) {
        this.enumValue = enumValue;
        this.dmapColumns = dmapColumns;
        this.idColumn = idColumn;
        this.periodBeginColumn = periodBeginColumn;
    }

    @Override
    public String toString() {
        // Returns the lowercase value given at construction, such as "week", not the constant
        // name.
        return enumValue;
    }

    public String getDmapColumns() {
        return dmapColumns;
    }

    public String getIdColumn() {
        return idColumn;
    }

    public String getPeriodBeginColumn() {
        return periodBeginColumn;
    }

    private String enumValue;
    private String dmapColumns;
    private String idColumn;
    private String periodBeginColumn;
}
