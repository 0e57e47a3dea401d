package com.syverix.dataplane.query.result;

import com.syverix.dataplane.MatrixRowColumn;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * A matrix is a 2-dimensional object which defines data columns and
 * rows of data accessible via the indexes of those columns and rows.
 * <p>
 * Data is inserted into matrix positions using {@link #setValue(int, int, Comparable)}
 * Data in the cell is referenced using {@link #getValue(int, int)}.
 * <p>
 * Data is returned sorted by the column declaration so that it is easy
 * to match up column index ID's with row values.
 * <p>
 * Column IDs must be unique within the matrix. Direct access to the internal
 * arrays is not provided. <b>ALL METHODS MUST BE THREAD SAFE.</b>
 */
public interface Matrix {
	/**
	 * Return the unique identifier of this matrix.
	 */
	public String getGuid();

    /**
     * Add the given columns to the matrix in order.  
     */
	public void addColumn(DataColumn... columns);
	
    /**
     * Add the given columns to the matrix in order.  
     */
	public void addColumn(Collection<DataColumn> issueKeyColumns);
	
    /**
     * Add a column to the matrix, optionally indexed.
     */
	public void addColumn(DataColumn column, boolean indexed);
	
	/**
	 * Move the given column to a new position without changing any data.
	 * 
	 * @param column The column to move
	 * @param idx The index at which to move the specified column to
	 */
	public void moveColumn(DataColumn column, int idx);
	
	/**
	 * Move the given columns to the head of the matrix.
	 * 
	 * @param columns The columns to move to the head
	 */
	public void moveColumn(DataColumn... columns);
	
	/**
	 * Move the given columns to the head of the matrix.
	 * 
	 * @param columns The columns to move to the head
	 */
	public void moveColumn(List<DataColumn> columns);
	
	/**
	 * Move the given columns to the head of the matrix
	 * and remove all other columns. The order of the supplied
	 * columns does not change.
	 * 
	 * @param columns The columns to move to the head
	 */
	public void trimToColumns(DataColumn... columns);
	
	/**
	 * Move the given columns to the head of the matrix
	 * and remove all other columns. The order of the supplied
	 * columns does not change.
	 * 
	 * @param columns The columns to move to the head
	 */
	public void trimToColumns(List<DataColumn> columns);
	
	/**
	 * Return true if the given column is indexed.
	 */
	public boolean isColumnIndexed(DataColumn column);
	
	/**
	 * Insert the given data column at the specified index,
	 * keeping all data linked to the appropriate column.
	 */
	public void insertColumn(DataColumn column, int afterIndex);
	
	/**
	 * Same as the two-argument form, with the extra lookup flag passed through to the
	 * implementation.
	 */
	public void insertColumn(DataColumn column, int afterIndex, boolean lookup);
	
	/**
	 * Add a foreign matrix using a connector on a pair of columns. For example:
	 * 
	 * <p>Matrix primary:
	 * <br>ISSUE | STATUS | FIX VERSIONS
	 * <br>A-1   | Open   | 1 2 3
	 * <br>A-2   | Open   | 1
	 * 
	 * <p>Matrix secondary:
	 * <br>ID | NAME   | RELEASE DATE
	 * <br> 1 | 1.0    | 3-1-2011
	 * <br> 2 | 2.0    | 4-1-2012
	 * <br> 3 | 3.0    | 5-1-2013
	 * 
	 * <p>Result:
	 * <br>ISSUE | STATUS | FIX VERSIONS | RELEASE DATE
	 * <br>A-1   | Open   | 1            | MatrixCellValue(3-1-2011, 1.0)
	 * <br>A-1   | Open   | 2            | MatrixCellValue(4-1-2012, 2.0)
	 * <br>A-1   | Open   | 3            | MatrixCellValue(5-1-2013, 3.0)
	 * <br>A-2   | Open   | 1            | MatrixCellValue(3-1-2011, 1.0)
	 * 
	 * @param foreignMatrix The matrix to join in
	 * @param localJoinColumn The join column of this matrix
	 * @param foreignJoinColumn The join column of the foreign matrix
	 */
	public void addForeignMatrix(Matrix foreignMatrix, DataColumn localJoinColumn, DataColumn foreignJoinColumn);
	
	/**
	 * Remove a column from the matrix, closing the gap.
	 */
	public void removeColumn(DataColumn column);

	/**
	 * Rename a data column name from one thing to another.
	 * 
	 * @param column The column to rename
	 * @param name The new name
	 */
	public void renameColumn(DataColumn column, String name);
	
	/**
	 * Given a data column, return its position in this row.
	 */
	public int getIndexOfColumn(DataColumn column);
	
	/**
	 * Return the full list of columns in the order in which they appear
	 * on the matrix.
	 */
	public List<DataColumn> getColumns();
	
	/**
	 * Get a DataColumn by name
	 * 
	 * @param columnName
	 * @return The column
	 */
	public DataColumn getColumnByName(String columnName);
	
	/**
	 * Get a DataColumn by index
	 * 
	 * @param columnIdx
	 * @return The column
	 */
	public DataColumn getColumnByIndex(int columnIdx);
	
	/**
	 * Return an array of the Comparable elements found in the given row
	 * 
	 * @param row the row to return
	 * @return an array of Comparable objects with one object per column
	 */
	public Comparable[] getRow(int row);
	
	/**
	 * Return the row containing the given Comparable value.
	 * 
	 * @param column The column to search
	 * @param value The value to look for
	 * @return The row number of the row containing the given Comparable value
	 */
	public int getRowForKey(DataColumn column, Comparable value);
	
	/**
	 * Apply the given list of sorts in order.
	 */
	public void sort(MatrixSortDef... sorts);
	
	/**
	 * Apply the given list of sorts in order.
	 */
	public void sort(List<MatrixSortDef> sorts);
	
	/**
	 * Return the number of rows that have been allocated
	 * 
	 * @return number of allocated rows
	 */
	public int rowCount();
	
	/**
	 * Add a new row and return its index
	 * 
	 * @return The index of the currently added row
	 */
	public int addRow();

	/**
	 * Return the number of columns that exist in the matrix.
	 */
	public int columnCount();
	
	/**
	 * Resizes all rows in the matrix to just fit.
	 */
	public void resizeToFit();
	
	/**
	 * Return a value of a particular cell in the matrix.
	 * 
	 * @param row The row number (0-based)
	 * @param column The column (0-based)
	 * @return The Comparable entry at the given row and column
	 */
	public Comparable getValue(int row, int column);
	
	/**
	 * Return a value of a particular cell in the matrix.
	 * 
	 * @param row The row number (0-based)
	 * @param column The column
	 * @return The Comparable entry at the given row and column
	 */
	public Comparable getValue(int row, DataColumn column);
	
	/**
	 * Return a number value of a particular cell in the matrix.
	 * 
	 * @param row The row number (0-based)
	 * @param column The column (0-based)
	 * @return The number at the given row and column
	 */
	public Number getNumberValue(int row, int column);
	
	/**
	 * Return a number value of a particular cell in the matrix.
	 * 
	 * @param row The row number (0-based)
	 * @param column The column
	 * @return The number at the given row and column
	 */
	public Number getNumberValue(int row, DataColumn column);
	
	/**
	 * Set all values in the indicated row.
	 */
	public void setRow(int row, Comparable... values);

	/**
	 * Set all values in the indicated row, in a more permissive way than
	 * {@link #setRow(int, Comparable...)}.
	 */
	public void setRowPermissive(int row, Comparable... values);
		
	/**
	 * Set a particular value at the given row and column.
	 */
	public void setValue(int row, int column, Comparable value);
	
	/**
	 * Set a particular value at the given row and column.
	 */
	public void setValue(int row, DataColumn column, Comparable value);
	
	/**
	 * Set a particular value at the given row and column.
	 * Allows setting non-column types.
	 */
	public void setValuePermissive(int row, DataColumn column, Object value);
	
	/**
	 * Return custom metadata that may have been set for a given row and column. Metadata is arbitrary;
	 * this method is used to attach data to the matrix that does not have a distinct column assigned to it.
	 * 
	 * @param row
	 * @param column
	 * @param metadataKey
	 * @return The metadata stored
	 */
	public Object getMetadata(int row, DataColumn column, String metadataKey);
	
	/**
	 * Return all row and column positions that hold metadata under the given key.
	 * 
	 * @param metadataKey
	 * @return The positions found
	 */
	public Set<MatrixRowColumn> findAllMetadataOfType(String metadataKey);
	
	/**
	 * Set custom metadata for a given row and column. Metadata is arbitrary;
	 * this method is used to attach data to the matrix that does not have a distinct column assigned to it.
	 * 
	 * @param row
	 * @param column
	 * @param metadataKey
	 * @param data The metadata to store
	 */
	public void setMetadata(int row, DataColumn column, String metadataKey, Object data);
	
	/**
	 * Return a list of populated rows as strings for further processing.
	 * 
	 * @return List of rows, each a list of strings
	 */
	public List<List<String>> getResultRows();
	
	/**
	 * Create a sort definition that will work against the given matrix
	 * 
	 * @param sortCol The column to sort
	 * @param order Indicate sorting direction (ascending or descending)
	 * @return The matrix sort object
	 */
	public MatrixSortDef createMatrixSortDef(DataColumn sortCol, DataColumnSortOrder order);
	
	/**
	 * Aggregate this matrix based on a list of columns and return a new matrix. The columns
	 * are the columns on which to aggregate.
	 * 
	 * @param displayTimeZone
	 * @param aggregates
	 * @param columns
	 */
	public Matrix aggregate(TimeZone displayTimeZone, Map<DataColumn, MatrixAggregateFunction> aggregates, DataColumn... columns);
	
	/**
	 * Return an iterator that provides easy access to the underlying structure using an enhanced-for loop.
	 */
	public Iterator<MatrixRow> rows();
	
	/**
	 * Return the Issue ID column for use by filters
	 * 
	 * @return the issueId column declaration
	 */
	public DataColumn getIssueColumn();

	/**
	 * This overloads rather than overrides Object.equals(Object). It is chosen only when the
	 * argument's static type is Matrix, so collections and any equals(Object) caller do not use
	 * it.
	 */
	public boolean equals(Matrix otherMatrix);
}
