/*
 * Presents a MatrixImpl as a List whose elements are rows, each row a MatrixRowList view built on
 * demand over the same matrix. Size and iteration read rowCount on every call, and cells are read
 * from the matrix only when accessed, so results follow the matrix's current contents rather than
 * a snapshot. The raw List overrides cast their arguments and forward to the typed row methods
 * such as getRow and setRow.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.NotImplementedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only list view of a matrix; each element is a row list.
 */
public class MatrixList implements List {
    private MatrixImpl matrix;

    public MatrixList(MatrixImpl matrix) {
        this.matrix = matrix;
    }

    @Override
    public int size() {
        return matrix.rowCount();
    }

    @Override
    public boolean isEmpty() {
        return matrix.rowCount() == 0;
    }

    /**
     * Returns a fresh view on every call, so two calls with the same index give distinct objects
     * over the same row; the index is not checked here.
     */
    public List<String> getRow(int index) {
        return new MatrixRowList(matrix, index);
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }

    @Override
    public Iterator<List<String>> iterator() {
        return new RowIterator();
    }

    @Override
    public Object[] toArray() {
        throw new NotImplementedException();
    }

    @Override
    public Object[] toArray(Object[] ts) {
        throw new NotImplementedException();
    }

    public boolean appendRow(List<String> strings) {
        throw new NotImplementedException();
    }

    @Override
    public boolean remove(Object o) {
        throw new NotImplementedException();
    }

    @Override
    public boolean containsAll(Collection objects) {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(Collection lists) {
        throw new NotImplementedException();
    }

    @Override
    public boolean addAll(int i, Collection lists) {
        throw new NotImplementedException();
    }

    @Override
    public boolean removeAll(Collection objects) {
        throw new NotImplementedException();
    }

    @Override
    public boolean retainAll(Collection objects) {
        throw new NotImplementedException();
    }

    @Override
    public void clear() {
        throw new NotImplementedException();
    }

    public List<String> setRow(int rowIndex, List<String> strings) {
        throw new NotImplementedException();
    }

    public void insertRow(int rowIndex, List<String> strings) {
        throw new NotImplementedException();
    }

    public List<String> removeRow(int rowIndex) {
        throw new NotImplementedException();
    }

    @Override
    public int indexOf(Object o) {
        throw new NotImplementedException();
    }

    @Override
    public int lastIndexOf(Object o) {
        throw new NotImplementedException();
    }

    @Override
    public ListIterator<List<String>> listIterator() {
        throw new NotImplementedException();
    }

    @Override
    public ListIterator<List<String>> listIterator(int i) {
        throw new NotImplementedException();
    }

    @Override
    public List<List<String>> subList(int i, int i1) {
        throw new NotImplementedException();
    }

    /**
     * From here the raw List methods forward to the row-named methods; add and set first cast the
     * argument to List, so a non-List argument throws ClassCastException.
     */
    @Override
    public Object remove(int i) {
        return removeRow(i);
    }

    @Override
    public void add(int i, Object o) {
        insertRow(i, (List<String>)o);
    }

    @Override
    public Object set(int i, Object o) {
        return setRow(i, (List<String>)o);
    }

    @Override
    public Object get(int i) {
        return getRow(i);
    }

    @Override
    public boolean add(Object o) {
        return appendRow((List<String>)o);
    }

    /**
     * Walks rows from index 0 upward; hasNext rereads rowCount each time, so rows added or removed
     * during iteration change where it stops.
     */
    public class RowIterator implements Iterator {
        private int rowIndex;

        public RowIterator() {
            rowIndex = 0;
        }

        @Override
        public boolean hasNext() {
            return rowIndex < matrix.rowCount();
        }

        /**
         * Returns the row at the current index and then advances, e.g. index 0 yields row 0 and
         * leaves the index at 1; there is no end check, so call hasNext first.
         */
        public List<String> nextRow() {
            return getRow(rowIndex++);
        }

        @Override
        public void remove() {
            throw new NotImplementedException();
        }

        @Override
        public Object next() {
            return nextRow();
        }
    }
}
