/*
 * Presents one row of a MatrixImpl as a List of strings, fixed to the row index given at
 * construction. Size is the matrix's column count. Each get, toArray or iterator step reads the
 * cell from the matrix at that moment and converts it with toString, so the view follows later
 * changes to the matrix. ColumnIterator gives forward and backward traversal over the same cells.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.MatrixImpl;
import com.syverix.dataplane.query.result.NotImplementedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only list view of a single matrix row; cells are returned as strings.
 */
public class MatrixRowList implements List {
    private MatrixImpl matrix;
    private int rowIndex;

    public MatrixRowList(MatrixImpl matrix, int rowIndex) {
        this.matrix = matrix;
        this.rowIndex = rowIndex;
    }

    @Override
    public int size() {
        return matrix.columnCount();
    }

    @Override
    public boolean isEmpty() {
        return matrix.columnCount() == 0;
    }

    /**
     * A null cell stays null instead of becoming a string; any other Comparable is turned into
     * text with toString, e.g. an Integer 42 gives "42".
     */
    public String getCell(int columnIndex) {
        Comparable value = matrix.getValue(rowIndex, columnIndex);
        return value != null ? value.toString() : null;
    }

    // Always returns false; lookups are not supported
    @Override
    public boolean contains(Object o) {
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        return new ColumnIterator();
    }

    @Override
    public Object[] toArray() {
        // Builds a new array sized to the column count and fills it in column order, e.g. three
        // columns give a length-3 array of cell strings.
        Object[] os = new Object[matrix.columnCount()];
        for(int i=0; i<matrix.columnCount(); i++) {
            os[i] = getCell(i);
        }
        return os;
    }

    @Override
    public Object[] toArray(Object[] ts) {
        // The array's runtime type must be String[], because it is filled with strings; any other
        // array type is rejected with IllegalArgumentException.
        if(!(ts instanceof String[]))
            throw new IllegalArgumentException("ts must be array of string");
        // If the given array is too short, a new String[] of exactly columnCount is allocated and
        // returned instead, e.g. length 2 with 3 columns gives a new length-3 array.
        if(ts.length < matrix.columnCount())
            ts = new String[matrix.columnCount()];
        for(int i=0; i<matrix.columnCount(); i++) {
            ts[i] = getCell(i);
        }
        return ts;
    }

    public boolean appendCell(String s) {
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

    public String setCell(int columnIndex, String s) {
        throw new NotImplementedException();
    }

    public void insertCell(int columnIndex, String s) {
        throw new NotImplementedException();
    }

    public String removeCell(int columnIndex) {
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
    public ListIterator<String> listIterator() {
        return new ColumnIterator();
    }

    @Override
    public ListIterator<String> listIterator(int i) {
        throw new NotImplementedException();
    }

    @Override
    public List<String> subList(int i, int i1) {
        throw new NotImplementedException();
    }

    @Override
    public Object remove(int i) {
        return removeCell(i);
    }

    @Override
    public void add(int i, Object o) {
        insertCell(i, (String)o);
    }

    @Override
    public Object set(int i, Object o) {
        return setCell(i, (String)o);
    }

    @Override
    public Object get(int i) {
        return getCell(i);
    }

    @Override
    public boolean add(Object o) {
        return appendCell((String)o);
    }


    /**
     * Keeps a cursor between cells: next reads the cell at the cursor and moves right, while
     * previous moves left and reads that cell. For example, after two next calls the cursor is 2,
     * and previous returns cell 1 and leaves the cursor at 1.
     */
    class ColumnIterator implements ListIterator {
        private int columnIndex;

        public ColumnIterator() {
            columnIndex = 0;
        }

        @Override
        public boolean hasNext() {
            return columnIndex < matrix.columnCount();
        }

        public String nextCell() {
            return getCell(columnIndex++);
        }

        @Override
        public void remove() {
            throw new NotImplementedException();
        }

        @Override
        public boolean hasPrevious() {
            // True only when the cursor has moved past column 0 and the matrix has columns.
            return (columnIndex != 0 && matrix.columnCount() > 0);
        }

        public String previousCell() {
            // At the start of the row there is no previous cell, so this throws
            // IllegalArgumentException rather than reading column -1.
            if(columnIndex == 0)
                throw new IllegalArgumentException("previous called at beginning of list");
            return getCell(--columnIndex);
        }

        @Override
        public int nextIndex() {
            return columnIndex;
        }

        @Override
        public int previousIndex() {
            // Gives -1 at the start of the row, matching the ListIterator convention for no
            // previous element.
            return columnIndex-1;
        }

        public void replaceCell(String s) {
            throw new NotImplementedException();
        }

        public void insertCell(String s) {
            throw new NotImplementedException();
        }

        @Override
        public void add(Object o) {
            insertCell((String)o);
        }

        @Override
        public void set(Object o) {
            replaceCell((String)o);
        }

        @Override
        public Object previous() {
            return previousCell();
        }

        @Override
        public Object next() {
            return nextCell();
        }
    }
}
