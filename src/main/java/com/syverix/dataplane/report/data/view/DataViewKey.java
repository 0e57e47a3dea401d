/*
 * Constants for common data view lookup keys; toString returns each constant's string key, e.g.
 * MAX_STAT gives "statMax" and not its constant name.
 */
package com.syverix.dataplane.report.data.view;

/**
 * Common keys used to look up data views
 */
public enum DataViewKey {

    DEFAULT_CHART("reportChart"),

    DEFAULT_TABLE("reportTable"),

    TOTAL_STAT("statTotal"),

    MAX_STAT("statMax"),

    MIN_STAT("statMin"),

    AVE_STAT("statAverage");

    private String key;

    private DataViewKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return this.key;
    }
}
