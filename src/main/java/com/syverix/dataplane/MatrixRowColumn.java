/*
 * Value key for a row number paired with a column, with equality based on the column's canonical
 * name.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.DataColumn;

public class MatrixRowColumn {
    private int row;
    private DataColumn column;

    public MatrixRowColumn(int row, DataColumn column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public DataColumn getColumn() {
        return column;
    }

    /**
     * Columns match by canonical name rather than DataColumn.equals, so two column objects with
     * the same canonical name count as the same cell.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MatrixRowColumn that = (MatrixRowColumn) o;

        if (row != that.row) return false;
        if (!column.getCanonicalName().equals(that.column.getCanonicalName())) return false;

        return true;
    }

    /**
     * Hashes the canonical name, matching equals; row 3, for example, gives 93 plus that name's
     * hash.
     */
    @Override
    public int hashCode() {
        int result;
        result = row;
        result = 31 * result + (column != null ? column.getCanonicalName().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MRCR[row=" + row + ", column=" + column + "]";
    }
}
