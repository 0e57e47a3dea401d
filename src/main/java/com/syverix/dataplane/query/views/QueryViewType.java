package com.syverix.dataplane.query.views;

/**
 * The ways in which the primary query view can appear.
 */
public enum QueryViewType {
    /**
     * Normal joined SQL.
     */
    CURRENT,
    /**
     * Unjoined SQL.
     */
    SUM,
    /**
     * Same as {@link #SUM}, but without configuration information.
     */
    UNCONFIGURED_SUM
}
