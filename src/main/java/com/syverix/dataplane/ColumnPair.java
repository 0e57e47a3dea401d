/*
 * Pairs one column of a query template with a column of another template, recording which template
 * each column belongs to. The constructor sets the four values once, and they are only read back
 * through the getters. Nothing is checked, so null arguments are stored as given.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.DataColumn;

/**
 * Links a column of one query template to a column of another
 */
public class ColumnPair {
    private QueryTemplate leftTemplate;
    private DataColumn leftColumn;
    private QueryTemplate rightTemplate;
    private DataColumn rightColumn;

    public ColumnPair(QueryTemplate leftTemplate, DataColumn leftColumn, QueryTemplate rightTemplate, DataColumn rightColumn) {
        this.leftTemplate = leftTemplate;
        this.leftColumn = leftColumn;
        this.rightTemplate = rightTemplate;
        this.rightColumn = rightColumn;
    }

    public QueryTemplate getLeftTemplate() {
        return leftTemplate;
    }

    public DataColumn getLeftColumn() {
        return leftColumn;
    }

    public QueryTemplate getRightTemplate() {
        return rightTemplate;
    }

    public DataColumn getRightColumn() {
        return rightColumn;
    }
}
