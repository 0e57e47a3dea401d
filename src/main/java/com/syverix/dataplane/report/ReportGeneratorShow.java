/*
 * Lists which parts of a report to show, each tied to a lowercase string form used in report data.
 */
package com.syverix.dataplane.report;

public enum ReportGeneratorShow {
    BOTH("both"),
    CHART("chart"),
    TABLE("table");

    private String stringVal;

    private ReportGeneratorShow(String stringVal) {
        this.stringVal = stringVal;
    }

    @Override
    public String toString() {
        return stringVal;
    }

    /**
     * Only an exact lowercase match picks CHART or TABLE; any other value, such as "Chart" or "",
     * falls back to BOTH, and a null argument throws.
     */
    public static ReportGeneratorShow fromString(String stringVal) {
        if (stringVal.equals(CHART.stringVal)) return CHART;
        if (stringVal.equals(TABLE.stringVal)) return TABLE;

        return BOTH;
    }
}
