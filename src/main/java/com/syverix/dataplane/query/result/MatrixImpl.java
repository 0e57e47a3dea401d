package com.syverix.dataplane.query.result;

import com.syverix.dataplane.ColumnReference;
import com.syverix.dataplane.MatrixRowColumn;
import com.syverix.dataplane.MatrixRowIterator;
import com.syverix.dataplane.MatrixList;
import com.syverix.dataplane.PrimitiveArray;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnSortOrder;
import com.syverix.dataplane.util.DataColumnType;
import com.syverix.dataplane.util.MapMap;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.comparator.KeyComparator;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Our matrix implementation.  Comprised of a list of column definitions and a list of data columns representing the columns.
 * 
 * Each local data column has a single array of values to represent its contents.  This keeps all of the same type stored together and avoids
 * duplicating the column name in each cell.
 *
 */
public class MatrixImpl implements Matrix {

    private static final Logger logger = LoggerFactory.getLogger(MatrixImpl.class);

    /** The GUID is used to track which matrix this query result is associated with. */
    private String guid;
    
    /** List that holds the definition of each column in the matrix (e.g. referring to local column etc.). */
    private List<ColumnReference> columnDefs;

    /** Tracks the data column definitions held in this matrix. */
    private List<DataColumn> columns;
    
    /** Data for each column */
    private final Map<String, PrimitiveArray> columnData;
    
    /** Map of the column # to the column data to avoid the need to look up the data using a canonical name. */
    private transient Map<Integer, PrimitiveArray> columnByIndex;

    /** Optional properties associated with rows and columns.  Map of property string to a Map of row column object to a value. */
    private MapMap<String, MatrixRowColumn, Object> metadata;

    /**
     * A map of an indexed column to each of its values to the row holding that value.  Used to provide us with a rapid way to look up
     * the rows of a matrix based on one of its columns.  Only a subset of columns can be indexed.
     */
    private transient MapMap<DataColumn, Object, Integer> rowIndex;

    /** A count of the total number of rows in this matrix. */
    private int rowTotal;
    
    /** The total rows the matrix currently holds.  We dynamically grow the size of this as needed. */
    private int maxRows;

    /**
     * maxRows is the initial row capacity, and addRow() doubles it as needed.
     */
    public MatrixImpl(int maxRows) {
    	super();
    	this.maxRows = maxRows;

    	// Build an internal structure for the metadata that we hold in this matrix
    	this.metadata = new MapMap<String, MatrixRowColumn, Object>();

        rowIndex = new MapMap<DataColumn, Object, Integer>();
    	
        // Initial the matrix
        this.rowTotal = 0;

        this.columnDefs = new ArrayList<ColumnReference>();
        this.columns = new ArrayList<DataColumn>();
        this.columnData = new HashMap<String, PrimitiveArray>();
        this.columnByIndex = new HashMap<Integer, PrimitiveArray>();

        // Each instance gets a random id, so two matrices with equal contents still have different
        // ids.
        guid = UUID.randomUUID().toString();
    }

    @Override
    public String getGuid() {
        return guid;
    }

    /**
     * Add new columns to the end of the matrix.
     * 
     * @param columns the data columns for this matrix.
     */
    @Override
    public void addColumn(DataColumn... columns) {
        for (DataColumn column : columns) {
            this.addColumn(column, false);
        }
    }

    @Override
    public void addColumn(Collection<DataColumn> columns) {
        for (DataColumn column : columns) {
            this.addColumn(column, false);
        }
    }
    
    /**
     * Add a new column to the matrix to the end of the columns.
     *  
     * @param column the data column to add.
     * @param isIndexed flag to indicate the contents of the column can be quickly indexed.
     */
    @Override
    public void addColumn(DataColumn column, boolean isIndexed) {
        // A null source marks the column as local, with its own storage.
        appendColumnDef(new ColumnReference(null, column, isIndexed));
    }

    /**
     * Append a column def to the columns.
     * 
     * @param def the column to append.
     */
    protected void appendColumnDef(ColumnReference def) {
        insertColumnDef(def, columnDefs.size());
    }

    /**
     * Inserts the given data column at the given location in the columns.
     * 
     * Shifts any subsequent columns to the right (adds 1 to their indices).
     * 
     * @param column the data column to hold in this matrix.
     * @param atIndex the column index to add at.
     */
    @Override
    public void insertColumn(DataColumn column, int atIndex) {
        insertColumn(column, atIndex, false);
    }

    @Override
    public void insertColumn(DataColumn column, int atIndex, boolean isIndexed) {
        insertColumnDef(new ColumnReference(null, column, isIndexed), atIndex);
    }
    
    /**
     * Inserts the given column definition at the given location in the columns.  Local columns get their own storage.
     * 
     * Shifts any subsequent columns to the right (adds 1 to their indices).
     * 
     * @param def the column definition to add.
     * @param atIndex the column index to add at.
     */
    protected void insertColumnDef(ColumnReference def, int atIndex) {
        DataColumn column = def.getColumn();
        // Uniqueness is checked by canonical name before any list is touched, so a rejected column
        // leaves the matrix unchanged.
        if (this.columnData.containsKey(column.getCanonicalName())) {
            throw new IllegalStateException("Column names must be unique: " + column.getName());
        }

        // columnDefs and columns are parallel lists and must always hold the same column at the
        // same index.
        this.columnDefs.add(atIndex, def);
        this.columns.add(atIndex, column);

        // Create storage for local columns; foreign columns have none
        PrimitiveArray data = null;
        // Only local columns get storage and can be indexed.
        if (def.getSource() == null) {

            data = createColumnData(column, maxRows);

            // Create the index if needed
            if (def.isIndexed()) {
                this.rowIndex.createMapFor(column);
            }
        }
        // A foreign column is recorded with null storage, so its name still counts in the
        // uniqueness check. A null here is also what marks a column as foreign on reads.
        this.columnData.put(column.getCanonicalName(), data);

        // columnByIndex is keyed by position, and inserting shifts every later column, so the
        // cache is rebuilt after each structural change.
        rebuildColumnCache();
    }

    /**
     * Move the given column so that it sits at the given index in relation to the other columns in the matrix.
     * @param column the column to move.
     * @param toIndex the new column index to move this column to.
     */
    @Override
    public void moveColumn(DataColumn column, int toIndex) {
        int indexOfColumn = this.getIndexOfColumn(column);
        if (indexOfColumn == -1) {
            throw new InvalidColumnException(column);
        } else if (toIndex < 0 || toIndex >= columnCount()) {
            throw new InvalidColumnException(toIndex);
        }
        // toIndex was checked against the count before removal. The list has that same size again
        // once the column is re-added. Storage is keyed by name, so it does not move.
        ColumnReference columnDef = this.columnDefs.get(indexOfColumn);
        this.columnDefs.remove(indexOfColumn);
        this.columns.remove(indexOfColumn);
        this.columnDefs.add(toIndex, columnDef);
        this.columns.add(toIndex, columnDef.getColumn());
        rebuildColumnCache();
    }

    @Override
    public void moveColumn(List<DataColumn> columns) {
        // This is checked before any column moves, so an oversized list leaves the ordering
        // unchanged.
        if (columns.size() > this.columnCount()) {
            throw new InvalidColumnException("specified more columns (" + columns.size() + ") than exist in matrix");
        }
        // Moving each listed column to position i in turn leaves the listed columns first, in list
        // order. Each later move takes a column from index i or above, so positions below i are
        // not disturbed. This assumes the listed columns are distinct.
        for (int i = 0; i < columns.size(); i++) {
            this.moveColumn(columns.get(i), i);
        }
    }
    
    /**
     * Move the set of columns to the given index in the matrix (and removes each from their current ordering).
     * 
     * @param columns the columns to move to their new ordering.
     */
    @Override
    public void moveColumn(DataColumn... columns) {
        moveColumn(Arrays.asList(columns));
    }
    
    /**
     * Trims the matrix so that it contains only the given columns in the given order.  Any existing columns that are not included
     * in the list of columns is removed.
     * 
     * @param columns the columns to include in this matrix and their ordering.
     */
    @Override
    public void trimToColumns(DataColumn... columns) {
        trimToColumns(Arrays.asList(columns));
    }
    
    /**
     * Trims the matrix so that it contains only the given columns in the given order.  Any existing columns that are not included
     * in the list of columns is removed.
     * 
     * @param columns the columns to include in this matrix and their ordering.
     */
    @Override
    public void trimToColumns(List<DataColumn> columns) {
        moveColumn(columns);
        // Columns are removed from the end backwards so the remaining indices stay valid.
        // Everything past the listed columns is dropped.
        for (int i = this.columnCount() - 1; i >= columns.size(); i--) {
            removeColumn(getColumnByIndex(i));
        }
    }
    
    /**
     * Rename the given column.
     * 
     * @param column the column to rename.
     * @param newName the new name for this column.
     */
    @Override
    public void renameColumn(DataColumn column, String newName) {
        String name = column.getName();
        String canonicalName = column.getCanonicalName();
        
        // Renaming to the same name changes nothing, so storage and metadata are left as they are.
        if (name.equals(newName)) {
            return;
        }
        
        // Ensure no columns with this name exist
        if (this.getColumnByName(newName) != null && !column.equals(newName)) {
            throw new IllegalStateException("Column names must be unique: " + newName);
        }

        // Copy the old name for us to move meta data
        DataColumn oldColumn = new DataColumn(column);

        column.setName(newName);
        
        // Record the new canonical name
        PrimitiveArray data = this.columnData.get(canonicalName);
        this.columnData.remove(canonicalName);
        this.columnData.put(column.getCanonicalName(), data); 

        // Alter the column
        moveMetadata(oldColumn, column);

        // Rebuild the cache that we use to directly access the columns
        rebuildColumnCache();
    }

    /**
     * Internal class for storing metadata within a changing map in moveMetadata().
     */
    static class MetadataEntry {
    	private int row;
    	private Object value;
    	/**
    	 * Holds one row and value pair removed during moveMetadata() until it is re-added under
    	 * the renamed column.
    	 */
    	private MetadataEntry(int row, Object value) {
    		this.row = row;
    		this.value = value;
    	}
		public int getRow() {
			return row;
		}
		public Object getValue() {
			return value;
		}
    }

    /**
     * Move all metadata associated with the old column to the new column, replacing any references to the old name of 
     * the column to its new one.
     * 
     * @param oldColumn the column under its old name.
     * @param newColumn the column under its new name.
     */
    private void moveMetadata(DataColumn oldColumn, DataColumn newColumn) {
        Set<String> keySet = this.metadata.keySet();
        String oldColumnCanonicalName = oldColumn.getCanonicalName();
        String newColumnCanonicalName = newColumn.getCanonicalName();
        // For each meta data type...
        for (String metadataKey : keySet) {
            Set<Map.Entry<MatrixRowColumn, Object>> rowDataSet = this.metadata.getMapFor(metadataKey).entrySet();
            // For each entry...
            List<MetadataEntry> values = new ArrayList<MetadataEntry>();
            for (Iterator<Map.Entry<MatrixRowColumn, Object>> rowDataIter = rowDataSet.iterator(); rowDataIter.hasNext(); ) {
                Map.Entry<MatrixRowColumn, Object> rowData = rowDataIter.next();
                String columnName = rowData.getKey().getColumn().getCanonicalName();
                // Entries are matched on both names. A key built with the same DataColumn instance
                // that was just renamed now reports the new canonical name, and a key built with a
                // separate copy still reports the old one.
                if (oldColumnCanonicalName.equals(columnName) || newColumnCanonicalName.equals(columnName)) {
                    values.add(new MetadataEntry(rowData.getKey().getRow(), rowData.getValue()));
                    // Remove this entry
                    rowDataIter.remove();
                }
            }

            // Entries are re-added only after the iteration ends, because setMetadata() writes
            // into the map being iterated. Each re-added key is built with newColumn.
            // setMetadata() checks the row against rowTotal, so the row must still be in range.
            for (MetadataEntry e : values) {
                // Add in our new data.  We do this separately to avoid a concurrent modification exception
                this.setMetadata(e.getRow(), newColumn, metadataKey, e.getValue());
            }
        }
    }
    
    /**
     * Append a data column to this matrix and pull in columns from the foreign matrix which use the given keys as
     * the foreign key.  Any columns which have the same name as the local column are discarded from the join.
     * 
     * @param foreignMatrix the foreign matrix to read data columns from.
     * @param localKey the local column of data to use for indexing.
     * @param remoteKey the foreign column to key off of in the remote matrix.
     */
    @Override
    public void addForeignMatrix(Matrix foreignMatrix, DataColumn localKey, DataColumn remoteKey) {
        // Both local and remote keys must be legal
        requireColumn(localKey);
        ((MatrixImpl)foreignMatrix).requireIndexedColumn(remoteKey);
        
        List<DataColumn> foreignColumns = foreignMatrix.getColumns();
        // Copy all columns
        for (DataColumn c : foreignColumns) {
            // Skip any column which is a copy of the remote and local key
            if (c.equals(remoteKey) || c.getCanonicalName().equals(localKey.getCanonicalName())) {
                continue;
            }
            
            // Skip columns which are already present in the matrix
            if (this.getColumnByName(c.getCanonicalName()) == null) {
                // No values are copied. Each read of this column looks the value up in the foreign
                // matrix through localKey and remoteKey.
                appendColumnDef(new ColumnReference(foreignMatrix, c, localKey, remoteKey));
            }
        }
    }
    
    /**
     * Remove the given column.  If the given column does not exist an InvalidColumnException is thrown
     * 
     * @param column the column to remove.
     */
    @Override
    public void removeColumn(DataColumn column) {
        int indexOfColumn = this.getIndexOfColumn(column);
        if (indexOfColumn == -1) {
            throw new InvalidColumnException(column);
        }

        // Remove the column
        ColumnReference columnDef = this.columnDefs.get(indexOfColumn);
        this.columnDefs.remove(indexOfColumn);
        this.columns.remove(indexOfColumn);
        
        this.columnData.remove(columnDef.getColumn().getCanonicalName());

        this.removeMetadataFor(columnDef.getColumn());

        rebuildColumnCache();
    }

    /**
     * Determines if a column is indexed.
     * 
     * @param column the column to query
     * @return true if the column is indexed for rapid lookups
     */
    @Override
    public boolean isColumnIndexed(DataColumn column) {
        String canonicalName = column.getCanonicalName();
        for (ColumnReference def : columnDefs) {
            if (def.getColumn().getCanonicalName().equals(canonicalName)) {
                return def.isIndexed();
            }
        }
        throw new InvalidColumnException(column);
    }
    
    /**
     * Returns the index of the given column or -1 if the column is not present.
     * 
     * @param column the column to look for.
     * @return the index of the provided column.
     */
    @Override
    public int getIndexOfColumn(DataColumn column) {
        // Lookup uses DataColumn.equals, and -1 means the column is absent.
        return columns.indexOf(column);
    }

    /**
     * @return all of the DataColumns held in this matrix.
     */
    @Override
    public List<DataColumn> getColumns() {
        // This is the live list, not a copy, so changing it bypasses columnDefs and the storage
        // maps.
        return columns;
    }

    /**
     * 
     * @param columnName the column to lookup
     * @return the column with the same name or null if no such column exists
     */
    @Override
    public DataColumn getColumnByName(String columnName) {
        for (DataColumn col : columns) {
            if (col.equals(columnName)) {
                return col;
            }
        }
        return null;
    }

    /**
     * 
     * @param column the column index to get the data column for.
     * @return the given column.
     */
    @Override
    public DataColumn getColumnByIndex(int column) {
        checkColumnIndex(column);
        return columns.get(column);
    }

    /**
     * Compare 2 rows for sorting.
     *
     */
    class RowComparator implements Comparator {

        /** Column definitions for sorting. */
        private MatrixSortDef sortDefs[];
        
        public RowComparator(MatrixSortDef... sortDefs) {
            this.sortDefs = sortDefs;
        }

        /**
         * Compares its two rows for order.  Returns a negative integer, zero, or a positive integer as
         * the first argument is less than, equal to, or greater than the second.
         * 
         * @param row1 the first row to compare
         * @param row2 the second row to compare
         * @return a negative value if row 1 sorts before row 2, 0 if they are equal, a positive value if row 1 sorts after row 2
         */
        public int compareRows(Integer row1, Integer row2) {
            for (MatrixSortDef sortDef : sortDefs) {
                DataColumn column = sortDef.getColumn();
                DataColumnType colType = column.getType();
                int columnIndex = getIndexOfColumn(column);
                // A column not in this matrix fails here with InvalidColumnException.
                Comparable c1 = getValue(row1, columnIndex);
                Comparable c2 = getValue(row2, columnIndex);

                // Descending order is obtained by negating each comparison result.
                int multiplier = sortDef.getSortOrder() == DataColumnSortOrder.ASCENDING ? 1 : -1;

                // Leverage Jira's built in issue key comparator for sorting as it helps give a more natural
                // feel for the sort order of issue keys.
                if (c1 == null || c2 == null) {
                    // A null sorts before any non-null value in both ascending and descending
                    // order, because the multiplier is not applied here. When both values are null
                    // the next sort definition decides.
                    if (c1 != null || c2 != null) {
                        return c1 == null ? -1 : 1;
                    }
                } else if (colType == DataColumnType.ISSUE_KEY) {
                    // Values in ISSUE_KEY columns must be Strings for this cast.
                    int stringCompare = KeyComparator.COMPARATOR.compare((String) c1, (String) c2);
                    if (stringCompare != 0) {
                        return stringCompare * multiplier;
                    }
                } else {
                    int stringCompare = c1.compareTo(c2);
                    if (stringCompare != 0) {
                        return stringCompare * multiplier;
                    }
                }
            }

            // Rows equal on every sort column return 0, and the stable sort then keeps their
            // existing order.
            return 0;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRows((Integer) o1, (Integer) o2);
        }

    }

    @Override
    public MatrixSortDef createMatrixSortDef(DataColumn column, DataColumnSortOrder sortOrder) {
        return new MatrixSortDefImpl(column, sortOrder);
    }
    
    /**
     * Sort the data in the matrix according to the sort description.
     * 
     * @param sortDefs an ordered list of sort definitions to interrogate for sorting.
     */
    @Override
    public void sort(List<MatrixSortDef> sortDefs) {
        sort(sortDefs.toArray(new MatrixSortDef[sortDefs.size()]));
    }
    
    /**
     * Sort the data in the matrix according to the sort description.
     * 
     * @param sortDefs an ordered list of sort definitions to interrogate for sorting.
     */
    @Override
    public void sort(MatrixSortDef... sortDefs) {
        // Each startSection here is paired with an endSection using the same names.
        Profiler.startSection("report", "Matrix:sort2");
        logger.debug("Sorting matrix");
        for (MatrixSortDef def : sortDefs) {
            logger.debug("MatrixSortDef: {}", def);
        }
        // Sort the row indices rather than the data itself
        Profiler.startSection("report", "Matrix:createRows");
        // Only row numbers are sorted. Integer objects are used because Arrays.sort with a
        // Comparator needs an object array, and that sort is stable, so rows that compare equal
        // keep their original order.
        Integer rows[] = new Integer[rowTotal];
        for (int i = 0; i < rowTotal; i++) {
            rows[i] = i;
        }
        Profiler.endSection("report", "Matrix:createRows");
        
        Profiler.startSection("report", "Matrix:javaSort");
        Arrays.sort(rows, new RowComparator(sortDefs));
        Profiler.endSection("report", "Matrix:javaSort");
        
        // Copy each local column into a new array in the sorted row order, then store the new arrays in the map.
        List<ColumnEntry> columnEntries = new ArrayList<ColumnEntry>();
        for (Map.Entry<String, PrimitiveArray> entry : columnData.entrySet()) {
            columnEntries.add(new ColumnEntry(entry.getKey(), entry.getValue()));
        }

        // Move the entries into their own storage
        Profiler.startSection("report", "Matrix:finalCopy");
        for (ColumnEntry entry : columnEntries) {
            DataColumn column = this.getColumnByName(entry.getCanonicalName());

            if (entry.getData() != null) {
                PrimitiveArray oldData = entry.getData();
                // The new array keeps the old capacity, so spare rows survive the sort.
                PrimitiveArray newData = createColumnData(column, oldData.capacity());
                // Write the values into the new array
                for (int i = 0; i < rowTotal; i++) {
                    // Row i of the new array takes old row rows[i], so with rows = [2, 0, 1] the
                    // new row 0 holds what was row 2. The old array stays unchanged until every
                    // value is copied, so no value is overwritten before it is read.
                    newData.copyFrom(oldData, rows[i], i);
                }
                // Store the data for later
                columnData.put(entry.getCanonicalName(), newData);
                // Clear the old data from our entries list
                entry.setData(null);
            }
        }
        Profiler.endSection("report", "Matrix:finalCopy");
        
        // The cache still points at the pre-sort arrays and must be rebuilt before reading values
        // below.
        rebuildColumnCache();

        // Rebuild the row indexes and metadata against the new row order
        int[] newRowOf = new int[rowTotal];
        for (int i = 0; i < rowTotal; i++) {
            newRowOf[rows[i]] = i;
        }
        // The index stores row numbers, and every stored number refers to the pre-sort order. The
        // index is therefore rebuilt from the sorted data instead of being patched. Null values
        // are left out, as in setValue().
        this.rowIndex = new MapMap<DataColumn, Object, Integer>();
        for (ColumnReference def : columnDefs) {
            if (def.getSource() == null && def.isIndexed()) {
                DataColumn column = def.getColumn();
                this.rowIndex.createMapFor(column);
                for (int i = 0; i < rowTotal; i++) {
                    Comparable value = getValue(i, column);
                    if (value != null) {
                        this.rowIndex.put(column, value, i);
                    }
                }
            }
        }
        // Metadata is keyed by row and column, so each key is recreated with its row's new
        // position. The old map is swapped out only after every entry is copied.
        MapMap<String, MatrixRowColumn, Object> sortedMetadata = new MapMap<String, MatrixRowColumn, Object>();
        for (String metadataKey : this.metadata.keySet()) {
            for (Map.Entry<MatrixRowColumn, Object> e : this.metadata.getMapFor(metadataKey).entrySet()) {
                sortedMetadata.put(metadataKey, new MatrixRowColumn(newRowOf[e.getKey().getRow()], e.getKey().getColumn()), e.getValue());
            }
        }
        this.metadata = sortedMetadata;

        logger.debug("Done sorting2 matrix");
        Profiler.endSection("report", "Matrix:sort2");
    }

    /**
     * 
     * @param row the row to retrieve all of the data for.
     * @return array of all of the data for the given row.
     */
    @Override
    public Comparable[] getRow(int row) {
        // A null array in the cache marks a foreign column, whose value is computed through the
        // join.
        Comparable[] rowData = new Comparable[columnCount()];

        // Pull in the local data
        for (int i = 0; i < columnCount(); i++) {
            PrimitiveArray data = columnByIndex.get(i);
            rowData[i] = data != null ? data.get(row) : computeForeignValue(row, columnDefs.get(i));
        }
        return rowData;
    }

    /**
     * @return the number of rows in the matrix.
     */
    @Override
    public int rowCount() {
        return rowTotal;
    }

    /**
     * Append a new row to the end of this table.  The storage is doubled when it is full.
     * 
     * @return the new row index that is available to write to.
     */
    @Override
    public int addRow() {
        int newRow = this.rowTotal;
        // Storage doubles when full, so a matrix created with 16 rows grows to 32 when the 17th
        // row is added. The returned index is read before rowTotal is incremented.
        if (this.rowTotal >= maxRows) {
            resize(maxRows * 2);
        }

        this.rowTotal++;
        return newRow;
    }
    
    /**
     * Can be called to resize a matrix to store the exact number of values it has.  This is done to release any excess space held by the matrix once a query is complete.
     */
    @Override
    public void resizeToFit() {
        if (maxRows > rowTotal) {
            // At least one slot is kept. A capacity of 0 would make the doubling in addRow() yield
            // 0 again.
            resize(rowTotal > 0 ? rowTotal : 1);
        }
    }
    
    /**
     * Change the storage used by the matrix to some new size.
     * 
     * @param size the new size of the internal storage.
     */
    private void resize(int size) {
        long startTime = 0;
        if (logger.isDebugEnabled()) {
            startTime = new Date().getTime();
        }
    
        // Make a copy of the data currently held by the matrix so that we don't end up with a concurrent modification exception
        List<ColumnEntry> columnEntries = new ArrayList<ColumnEntry>();
        for (Map.Entry<String, PrimitiveArray> entry : columnData.entrySet()) {
            columnEntries.add(new ColumnEntry(entry.getKey(), entry.getValue()));
        }

        // Entries were copied out first, so the map can be cleared and refilled. Only local
        // columns with storage are put back.
        this.columnData.clear();

        // The cached arrays are the pre-resize ones. They are rebuilt once the new arrays are in
        // place.
        this.columnByIndex.clear();

        // Copy each of the arrays
        for (ColumnEntry entry : columnEntries) {
            if (entry.getData() != null) {
                this.columnData.put(entry.getCanonicalName(), entry.getData().resize(size));
                entry.setData(null);
            }
        }

        rebuildColumnCache();

        if (logger.isDebugEnabled()) {
            logger.debug("Resized matrix from " + maxRows + " max rows (" + rowTotal + " used) to " + size + " rows (with " + columnCount() + " columns) in " + (new Date().getTime() - startTime) + " ms");
        }
        
        // maxRows is updated last, so the log line above reports the old capacity.
        this.maxRows = size;
    }

    /**
     * @return the number of columns in the matrix.
     */
    @Override
    public int columnCount() {
        return columnDefs.size();
    }

    /**
     * @param row the row of data to read.
     * @param column the column in the given row to read.
     * @return the object value at the given row and column.
     */
    @Override
    public Comparable getValue(int row, int column) {
        checkRowAndColumnIndex(row, column);
        PrimitiveArray data = columnByIndex.get(column);
        return data != null ? data.get(row) : computeForeignValue(row, columnDefs.get(column));
    }
    
    /**
     * @param row the row of data to read.
     * @param column the column in the given row to read.
     * @return the object value at the given row and column.
     */
    @Override
    public Comparable getValue(int row, DataColumn column) {
        checkRowAndColumn(row, column);

        // Is this a local column?
        PrimitiveArray colData = columnData.get(column.getCanonicalName());
        // Storage is looked up by canonical name, and a null result means the column is foreign.
        return colData != null ? colData.get(row) : computeForeignValue(row, columnDefs.get(getIndexOfColumn(column)));
    }
    
    /**
     * Helper method to obtain a value from the matrix and cast it as a Number.  If the result is not a Numeric type then an exception is thrown.  For this
     * reason the caller must ensure that they are requesting a Numeric value.
     *  
     * @param row the row to query.
     * @param column the column to obtain the value for.
     * @return the Number held at the given row and column.
     */
    @Override
    public Number getNumberValue(int row, DataColumn column) {
        Comparable result = getValue(row, column);
        // The assertion runs only when assertions are enabled. Otherwise a non-number fails with
        // ClassCastException at the cast.
        assert(result == null || result instanceof Number);
        return (Number) result;
    }
    
    /**
     * @param row the row to query.
     * @param column the column to obtain the value for.
     * @return the Number held at the given row and column.
     */
    @Override
    public Number getNumberValue(int row, int column) {
        Comparable result = getValue(row, column);
        assert(result == null || result instanceof Number);
        return (Number) result;
    }
    
    /**
     * Determines the value for a foreign column by looking up the reference key in the foreign matrix and then reading the 
     * value.
     * 
     * @param row the local row to look up the foreign value for.
     * @param def the definition of the foreign column.
     * @return the data read from the foreign matrix.
     */
    protected Comparable computeForeignValue(int row, ColumnReference def) {
        // Lookup the row value for the foreign matrix using the value of this matrixes key for this row
        Matrix foreignMatrix = def.getSource();
        DataColumn localForeignKey = def.getLocalForeignKey();
        DataColumn remoteKey = def.getRemoteKey();

        // The foreign matrix's row index is used, so remoteKey must be indexed there, which
        // addForeignMatrix() requires. A key with no matching row yields null.
        Comparable localKeyValue = getValue(row, localForeignKey);
        int foreignRow = ((MatrixImpl) foreignMatrix).getRowForKey(remoteKey, localKeyValue);

        return (foreignRow != -1) ? foreignMatrix.getValue(foreignRow, def.getColumn()) : null;
    }

    /**
     * Get a row index for a given key in this matrix.
     * @param keyColumn the column the given key is for.
     * @param key the key in the matrix to look up the row for.
     * @return the index of the row for the given key or -1 if the key was not found.
     */
    @Override
    public int getRowForKey(DataColumn keyColumn, Comparable key) {
        // Only columns added as indexed have a map here. Null values are never indexed by
        // setValue() or sort().
        Integer row = rowIndex.get(keyColumn, key);
        return row != null ? row : -1;
    }
    
    @Override
    public void setRow(int rowIndex, Comparable... values) {
        // Values are assigned by position. More values than columns throws InvalidColumnException,
        // and fewer values leave the remaining cells unchanged.
        for (int i = 0; i < values.length; i++) {
            setValue(rowIndex, i, values[i]);
        }
    }

    /**
     * Sets this matrix row, converting each value to the type of its column where possible.
     * @param rowIndex the row to set.
     * @param values the values for the columns in order.
     */
    @Override
    public void setRowPermissive(int rowIndex, Comparable... values) {
        for (int i = 0; i < values.length; i++) {
            setValuePermissive(rowIndex, getColumnByIndex(i), values[i]);
        }
    }

    /**
     * Set the value for a given row and column in the matrix.  An exception is thrown if the row or column index is out of the bounds of this
     * matrix.
     * 
     * @param row the row to set the given value in.
     * @param column the column to set the given value in.
     * @param value the value to set in the given row and column.
     */
    @Override
    public void setValue(int row, int column, Comparable value) {
        checkColumnIndex(column);
        setValue(row, getColumnByIndex(column), value);
    }

    /**
     * Set the value for a given row and column in the matrix.  An exception is thrown if the row or is out of the bounds of this
     * matrix.
     * 
     * @param row the row to set the given value in.
     * @param column the column to set the given value in.
     * @param value the value to set in the given row and column.
     */
    @Override
    public void setValue(int row, DataColumn column, Comparable value) {
        checkRowAndColumn(row, column);

        PrimitiveArray colData = columnData.get(column.getCanonicalName());
        // Foreign columns have no storage of their own, so they are read-only.
        if (colData == null) {
            throw new IllegalStateException("Cannot set the value of a remote column");
        }

        // The typed storage rejects values of the wrong class with ClassCastException, which is
        // rethrown with the column name.
        try {
            colData.set(row, value);
        } catch (ClassCastException e) {
            throw new IncorrectDataTypeException("setValue called with wrong data type on column \"" + column + "\": " + e.getMessage(), e);
        }

        // Update the index if there is one
        if (rowIndex.getMapFor(column) != null && value != null) {
            this.rowIndex.put(column, value, row);
        }
    }
    
    /**
     * Gets a metadata value which has been set for the given row, column and metadata key.  If no such
     * metadata value exists null is returned.
     * 
     * @param row the row to query for metadata.
     * @param column the column in the given row to obtain metadata for.
     * @param key the name of the metadata value to search for.
     * @return the metadata value or null if no value has been stored.
     */
    @Override
    public Object getMetadata(int row, DataColumn column, String key) {
        checkRowAndColumn(row, column);        
        return metadata.get(key, new MatrixRowColumn(row, column));
    }

    @Override
    public Set<MatrixRowColumn> findAllMetadataOfType(String key) {
		Map mapFor = metadata.getMapFor(key);
		// Returns null rather than an empty set when the key was never used. The set returned is
		// the map's live key set.
		return mapFor != null ? mapFor.keySet() : null;
	}

	/**
     * Sets a metadata value which has been set for the given row, column and metadata key.
     * @param row the row to query for metadata.
     * @param column the column in the given row to obtain metadata for.
     * @param key the name of the metadata value to store.
     * @param value to store as metadata to this cell.
     */
    @Override
    public void setMetadata(int row, DataColumn column, String key, Object value) {
        checkRowAndColumn(row, column);
        metadata.put(key, new MatrixRowColumn(row, column), value);
    }
    
    /**
     * Removes any metadata stored with references to the given column.
     * @param column any metadata stored for this column will be removed.
     */
    private void removeMetadataFor(DataColumn column) {
        String name = column.getCanonicalName();
        Set<String> keySet = this.metadata.keySet();
        for (String metadataKey : keySet) {
            Set<Map.Entry<MatrixRowColumn, Object>> rowDataSet = this.metadata.getMapFor(metadataKey).entrySet();
            // For each entry...
            for (Iterator<Map.Entry<MatrixRowColumn, Object>> rowDataIter = rowDataSet.iterator(); rowDataIter.hasNext(); ) {
                Map.Entry<MatrixRowColumn, Object> rowData = rowDataIter.next();
                String columnName = rowData.getKey().getColumn().getCanonicalName();
                if (name.equals(columnName)) {
                    // Remove this entry
                    rowDataIter.remove();
                }
            }
        }
    }

    @Override
    public List<List<String>> getResultRows() {
        return new MatrixList(this);
    }

    /**
     * Aggregate the contents of this matrix, grouping consecutive rows on the columns which have no aggregate function.
     * 
     * @param tz the time zone used when comparing date values.
     * @param aggregationOperations map of columns to operations to perform.
     * @param newColumns any new columns which will be listed in the aggregate.
     * @return the new matrix which has the desired aggregation performed on it.  This matrix is a new matrix which may or may not have the same set of data columns
     * as the existing matrix does.
     */
	@Override
    public Matrix aggregate(TimeZone tz, Map<DataColumn, MatrixAggregateFunction> aggregationOperations, DataColumn... newColumns) {
        Map<DataColumn, DataColumn> aggregatedColumns = new HashMap<DataColumn, DataColumn>();
        Profiler.startSection("report", "Matrix:aggregate");
        logger.debug("Performing matrix aggregation");

        // The aggregate starts with room for 16 rows and doubles as groups are added.
        MatrixImpl aggregateMatrix = new MatrixImpl(16);

        // Add all of the columns to the new matrix and store a map of the new column to the old column so that we can pull data across
        for (DataColumn c : this.getColumns()) {
            MatrixAggregateFunction function = aggregationOperations.get(c);
            DataColumnType dt = c.getType();
            // Treat dates as dates
            if (dt == DataColumnType.DATE_TIME) {
                dt = DataColumnType.DATE;
            }
            DataColumnType newType = function != null ? function.getResultColumnType(dt) : dt;

            // If the new type differs from the source then use a new column
            if (function != null && newType != null && newType != dt) {
                DataColumn newColumn = new DataColumn(c.getName(), newType);
                aggregateMatrix.addColumn(newColumn);
                aggregatedColumns.put(c, newColumn);
            } else {
                boolean columnIndexed = this.isColumnIndexed(c);
                aggregateMatrix.addColumn(c, columnIndexed);
                aggregatedColumns.put(c, c);
            }
        }

        aggregateMatrix.addColumn(newColumns);
        // Add the new columns as passing through
        for (DataColumn col : newColumns) {
            aggregatedColumns.put(col, col);
        }

        // Every column of the result, including the new columns, needs an entry, and a null value
        // marks it as a group-by column. For example, three source columns plus one new column
        // need four entries.
        if (aggregationOperations.size() != aggregateMatrix.columnCount()) {
        	throw new IllegalArgumentException("Size of aggregation operations must be " + aggregateMatrix.columnCount() + " but was " + aggregationOperations.size());
        }
        
        // List of columns to aggregate based on.
        List<DataColumn> aggregateColumns = new ArrayList<DataColumn>();
        for (Map.Entry<DataColumn, MatrixAggregateFunction> entry : aggregationOperations.entrySet()) {
            DataColumn column = entry.getKey();
        	if (!aggregateMatrix.hasColumn(aggregatedColumns.get(column))) {
        		throw new IllegalArgumentException("Provided column " + column + " listed in aggregation operations does not exist in matrix");
           	} else if (entry.getValue() == null) {
                aggregateColumns.add(column);
                logger.debug("Aggregating based on column: {}", column.getName());
           	}
        }

        // Now perform the aggregation
        int aggregateRow = 0;
        int rowTotal = rowCount();
        // Groups are formed only from consecutive rows. A row starts a new group when any group-by
        // column differs from the row before it, so the matrix must already be ordered on those
        // columns to get one output row per distinct key.
        for (int i = 0; i < rowTotal; i++) {
            boolean groupChanged = false;
            if (i > 0) {
                for (DataColumn aggregateColumn : aggregateColumns) {
                    if (!valuesEqual(tz, aggregateColumn.getType(), getValue(i, aggregateColumn), getValue(i - 1, aggregateColumn))) {
                        groupChanged = true;
                        break;
                    }
                }
            }

            if (groupChanged) {
                // Emits the group that just ended, rows aggregateRow up to but not including i.
                // With group values A, A, B, the change at i = 2 emits rows 0 and 1, and the next
                // group starts at row 2. rowEnd comes before rowStart in the argument list.
                addAggregatedRow(aggregateMatrix, aggregationOperations, aggregatedColumns, i, aggregateRow);
                aggregateRow = i;
            }
        }

    	// Add the aggregated row after completing the list
        if (rowCount() > 0) {
        	// Emits the last group, which runs up to rowTotal. An empty matrix produces an
        	// aggregate with no rows.
        	addAggregatedRow(aggregateMatrix, aggregationOperations, aggregatedColumns, rowTotal, aggregateRow);
        }

        Profiler.endSection("report", "Matrix:aggregate");
        return aggregateMatrix;
    }

	/**
	 * Depending on column type, compare values and decide if equal.  Date values are compared by day in the given time zone.
	 */
	private boolean valuesEqual(TimeZone tz, DataColumnType dataColumnType, Object value1, Object value2) {
		if (!dataColumnType.isDateType()) {
			return AppUtil.nullPermittingEquals(value1, value2);
		}
		// Both values are cast to Date, so any non-null value in a date-type column must be a
		// Date.
		return AppUtil.nullPermittingEquals(AppUtil.truncateDate((Date) value1, tz), AppUtil.truncateDate((Date) value2, tz));
	}

	private void addAggregatedRow(Matrix aggregateMatrix, Map<DataColumn, MatrixAggregateFunction> aggregationOperations, Map<DataColumn, DataColumn> aggregatedColumns, Integer rowEnd, int rowStart) {
		int aggregateIndex = aggregateMatrix.addRow();
        // Grab the totals from the row
        for (Map.Entry<DataColumn, MatrixAggregateFunction> entry : aggregationOperations.entrySet()) {
            DataColumn column = entry.getKey();
        	MatrixAggregateFunction operation = entry.getValue();
        	Comparable total;
        	if (operation != null) {
	            // Aggregate the rows of this group
	            total = operation.aggregate(this, column, rowStart, rowEnd, aggregateMatrix, aggregatedColumns.get(column), aggregateIndex);
	        } else {
	        	// Store the same value as is on the original matrix
	        	total = getValue(rowStart, column);
	        }
            // Copy the aggregate values into the new matrix
            if (total != null) {
                aggregateMatrix.setValue(aggregateIndex, aggregatedColumns.get(column), total);
            }
        }
	}

    @Override
    public boolean equals(Matrix matrixIf) {
        MatrixImpl m2 = (MatrixImpl) matrixIf;

        // maxRows is not compared, so matrices differing only in spare capacity can be equal.
        return columnDefs.equals(m2.columnDefs) && columnData.equals(m2.columnData) && metadata.equals(m2.metadata) &&
                rowIndex.equals(m2.rowIndex) && rowTotal == m2.rowTotal;
    }

    /**
     * 
     * @param column an arbitrary column
     * @return true if the given column exists in the matrix.
     */
    protected boolean hasColumn(DataColumn column) {
        return getIndexOfColumn(column) != -1;
    }

    /**
     * Determine if the given column index is valid or not.  Invalid indices result in an exception being thrown.
     * 
     * @param column the column to check.
     */
    protected void checkColumnIndex(int column) {
        if (column < 0 || column >= columnCount()) {
            throw new InvalidColumnException(column);
        }
    }

    /**
     * Verify the specified column exists in this matrix.  If not then an InvalidColumnException is thrown.
     * 
     * @param column the column to check for.
     * @throws InvalidColumnException in the case that the column does not exist in this matrix.
     */
    protected void requireColumn(DataColumn column) {
        if (!hasColumn(column)) {
            throw new InvalidColumnException(column);
        }
    }

    /**
     * Verify the specified column exists in this matrix and is referenced by a column that is indexed.  If not then an InvalidColumnException is thrown.
     * 
     * @param column the column to check for.
     * @throws InvalidColumnException in the case that the column does not exist in this matrix.
     */
    protected void requireIndexedColumn(DataColumn column) {
        String columnName = column.getCanonicalName();
        // Columns are matched by canonical name. A present but unindexed column gets
        // ColumnMustBeIndexedException, while an absent one gets InvalidColumnException.
        for (ColumnReference columnDef : this.columnDefs) {
            
            if (columnDef.getColumn().getCanonicalName().equals(columnName)) {
                if (!columnDef.isIndexed()) {
                    throw new ColumnMustBeIndexedException(columnDef.getColumn());
                }
                
                return;
            }
        }
        
        throw new InvalidColumnException(column);
    }

    /**
     * Determine if the given row and column index is valid for the matrix.
     * 
     * @param row the row to check.
     * @param column the column to check.
     */
    protected void checkRowAndColumnIndex(int row, int column) {
        // Rows are bounded by rowTotal, not maxRows, so spare slots beyond the last added row
        // cannot be read or written.
        if (row < 0 || row >= rowTotal) {
            throw new InvalidRowException(row);
        } else if (column < 0 || column >= columnCount()) {
            throw new InvalidColumnException(column);
        }
    }
    
    /**
     * Determine if the given column index is for a column present in the matrix and that the row index is in range.
     * 
     * @param row the row to check.
     * @param column the column to check.
     */
    protected void checkRowAndColumn(int row, DataColumn column) {
        if (row < 0 || row >= rowTotal) {
            throw new InvalidRowException(row);
        } else if (!hasColumn(column)) {
            throw new InvalidColumnException(column);
        }
    }

    /**
     * Helper method to construct the storage used inside of a data column based on the column type.
     * 
     * @param column the data column to construct data storage for.
     * @param size the size of the data to be stored.
     * @return the new storage for the column.
     */
    private PrimitiveArray createColumnData(DataColumn column, int size) {
        Class primtiveClass = column.getType().getPrimitiveArrayClass();
        try {
            // The storage class must have a public constructor taking the row capacity. Any
            // failure is rethrown as IllegalArgumentException.
            return (PrimitiveArray) primtiveClass.getConstructor(int.class).newInstance(size);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not construct array of DataColumn type " + column.getType().getName(), e);
        }
    }

    /**
     * Rebuilds the quick lookup table from column index to column data.
     */
    private void rebuildColumnCache() {
        this.columnByIndex.clear();
        for (int i = 0; i < this.columnDefs.size(); i++) {
            // Foreign columns map to null.
            this.columnByIndex.put(i, this.columnData.get(this.columnDefs.get(i).getColumn().getCanonicalName()));
        }
    }

    /**
     * Internal class for storing column data within a changing map in resize() and sort().
     */
    static class ColumnEntry {
    	private String canonicalName;
    	private PrimitiveArray data;
    	/**
    	 * Holds one canonical-name and storage pair so the storage map can be cleared or rewritten
    	 * while its contents are processed.
    	 */
    	private ColumnEntry(String canonicalName, PrimitiveArray data) {
    		this.canonicalName = canonicalName;
    		this.data = data;
    	}
		public String getCanonicalName() {
			return canonicalName;
		}
		public PrimitiveArray getData() {
			return data;
		}
		public void setData(PrimitiveArray data) {
			this.data = data;
		}
    }

	@Override
	public DataColumn getIssueColumn() {
		// Returns the first ISSUE_KEY column in column order, or null when there is none.
		for (DataColumn column : getColumns()) {
			if (column.getType() == DataColumnType.ISSUE_KEY) {
				return column;
			}
		}
		return null;
	}

	@Override
	public void setValuePermissive(int rowIdx, DataColumn col, Object value) {
		if (value != null) {
			// A null value passes through unchanged. Any other value must be Comparable to be
			// stored.
			if (!(value instanceof Comparable)) {
				throw new IllegalArgumentException(
						"Value set by populateMatrixColumn for row " + rowIdx + ", column " + col.getName()
								+ " must be an  instance of Comparable, but closure returned instead "
								+ value.getClass().getName());
			}

			// Values are converted to what the column's storage holds: text becomes String, FLOAT
			// and HOURS become Double, LONG and ISSUE_COUNT become Long, and a user becomes its
			// name. Other values pass through unchanged.
			if (col.getType() == DataColumnType.TEXT && !(value instanceof String)) {
				// auto convert on the fly for text columns
				value = value.toString();
			} else if ((col.getType() == DataColumnType.FLOAT || col.getType() == DataColumnType.HOURS)
					&& value instanceof Number && !(value instanceof Double)) {
				// auto convert on the fly for number columns
				value = ((Number) value).doubleValue();
			} else if ((col.getType() == DataColumnType.LONG || col.getType() == DataColumnType.ISSUE_COUNT)
					&& value instanceof Number) {
				// auto convert on the fly for long columns
				value = ((Number) value).longValue();
			} else if (col.getType() == DataColumnType.USERNAME && value instanceof User) {
				value = ((User) value).getName();
			} else if (col.getType() == DataColumnType.USERNAME && value instanceof ApplicationUser) {
				value = ((ApplicationUser) value).getName();
			}
		}

		setValue(rowIdx, col, (Comparable) value);
	}
	
	@Override
	public Iterator<MatrixRow> rows() {
		return new MatrixRowIterator(this);
	}
	
	/**
	 * The transient fields are null after Java deserialization and are rebuilt here. columnByIndex
	 * must exist before rebuildColumnCache() clears it.
	 */
	public Object readResolve() {
		this.columnByIndex = new HashMap<Integer, PrimitiveArray>();
		rebuildColumnCache();

		// Rebuild the indexes of the indexed local columns
		this.rowIndex = new MapMap<DataColumn, Object, Integer>();
		
		// Only local indexed columns get an index, and it is filled from the current row order.
		for (ColumnReference def : columnDefs) {
			if (def.getSource() == null && def.isIndexed()) {
				DataColumn column = def.getColumn();
	            this.rowIndex.createMapFor(column);
	            
	            for (int i = 0; i < rowCount(); i++) {
	               this.rowIndex.put(column, getValue(i, column), i); 
	            }
			}
		}

		return this;
	}

}
