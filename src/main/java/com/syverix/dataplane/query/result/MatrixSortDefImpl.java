/*
 * Holds a column and a sort order, both set once in the constructor, to satisfy MatrixSortDef.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;

public class MatrixSortDefImpl implements MatrixSortDef {

    private DataColumn column;
    private DataColumnSortOrder sortOrder;

    public MatrixSortDefImpl(DataColumn column, DataColumnSortOrder sortOrder) {
        this.column = column;
        this.sortOrder = sortOrder;
    }

    public DataColumn getColumn() {
        return column;
    }

    public DataColumnSortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public String toString() {
        // The text form lists the column and the sort order in brackets after the class name, for
        // logs and debugging.
        return "MatrixSortDefImpl[" + column + "," + sortOrder + "]";
    }
}
