/*
 * Iterates a Matrix row by row from index 0, wrapping each position in a MatrixRow; hasNext and
 * nextRow reread rowCount on each call.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixRow;
import com.syverix.dataplane.query.result.NotImplementedException;

import java.util.Iterator;

public class MatrixRowIterator implements Iterator {
    private Matrix matrix;
    int rowIndex;

    public MatrixRowIterator(Matrix matrix) {
        this.matrix = matrix;
        rowIndex = 0;
    }

    @Override
    public boolean hasNext() {
        return rowIndex < matrix.rowCount();
    }

    public MatrixRow nextRow() {
        // Reading past the last row throws IllegalStateException instead of building a MatrixRow
        // with an out-of-range index.
        if(rowIndex >= matrix.rowCount())
            throw new IllegalStateException("Attempted to access past last row of matrix");
        return new MatrixRow(matrix, rowIndex++);
    }

    @Override
    public void remove() {
        throw new NotImplementedException("Cannot remove rows from matrix through iterator");
    }

    @Override
    public Object next() {
        return nextRow();
    }
}
