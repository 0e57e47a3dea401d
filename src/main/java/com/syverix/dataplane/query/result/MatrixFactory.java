/*
 * Builds MatrixImpl instances; the no-argument form uses an initial size of 16.
 */
package com.syverix.dataplane.query.result;

public class MatrixFactory {

    public Matrix createMatrix() {
        return createMatrix(16);
    }

    public Matrix createMatrix(int initialSize) {
        return new MatrixImpl(initialSize);
    }
}
