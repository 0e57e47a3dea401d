package com.syverix.dataplane.indexer.tables;

/** The constraint to put on a particular column.  NONE means no constraint; NOT_NULL means NOT NULL. */
public enum ColumnConstraint
{
    /**
     * The column stays nullable; only NOT_NULL adds a constraint.
     */
    NONE,
    NOT_NULL
}
