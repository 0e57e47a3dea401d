package com.syverix.dataplane.indexer.tables;

/**
 * The different types of columns, for table creation and updating.
 */
public enum ColumnType
{
    INTEGER,
    LONG,
    TIMESTAMP,
    /** An integer containing an auto-increment value.  */
    SEQUENCE,
    STRING,
    LONGTEXT,
    /**
     * DATE is kept apart from TIMESTAMP, which also carries time of day.
     */
    DATE,
    DOUBLE
}
