/*
 * Pairs a display label with a DataColumn whose fields are set only in the constructor; EMPTY is
 * one shared instance with an empty label and a null column.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.DataColumn;

/**
 * Basic POJO
 */
public class ColumnBinding {
    public static final ColumnBinding EMPTY = new ColumnBinding("", null);
    private String label;
    private DataColumn column;

    public ColumnBinding(String label, DataColumn column) {
        this.label = label;
        this.column = column;
    }

    public String getLabel() {
        return label;
    }

    public DataColumn getColumn() {
        return column;
    }
}
