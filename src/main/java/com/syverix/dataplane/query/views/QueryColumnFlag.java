package com.syverix.dataplane.query.views;

/**
 * HIDDEN and RENDER_DRILLDOWN_LINK are also read by the QueryColumn constructor to set base column
 * state.
 */
public enum QueryColumnFlag {
    /**
     * Applied when a QueryColumn is created without flags
     */
    DEFAULT,

    /**
     * QueryColumn is used in pivot operations
     */
    PIVOT,

    /**
     * If a column has this flag it should not be hoisted
     */
    DO_NOT_HOIST,

    /**
     * QueryColumn needs to be aggregated
     */
    AGGREGATE,

    /**
     * QueryColumn should not by default be shown
     */
    HIDDEN,

    /**
     * The column values should be rendered as a drilldown link
     */
    RENDER_DRILLDOWN_LINK,

    INDEXED,

    /**
     * The column's display name is prefixed with the delta prefix text
     */
    PREPREND_DELTA_TO_DISPLAY_NAME
        ;
}
