/*
 * Describes one column of a Matrix source. The first constructor makes a plain column with an
 * indexed flag. The second makes a column carrying a local foreign key and a remote key, with
 * indexed forced to false. The package-private setters let ColumnReferenceConverter fill an
 * instance made by the no-argument constructor during deserialization. Equality and hashing cover
 * all five fields, so changing a field after the object is placed in a hash-based collection
 * changes its bucket.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.util.DataColumn;

public class ColumnReference {
    private Matrix source;
    private DataColumn column;
    private DataColumn localForeignKey;
    private DataColumn remoteKey;
    private boolean indexed;

    /**
     * Plain-column form: localForeignKey and remoteKey stay null.
     */
    public ColumnReference(Matrix source, DataColumn column, boolean indexed) {
        this.source = source;
        this.column = column;
        this.indexed = indexed;
    }

    /**
     * Key-carrying form: indexed is always false here, whatever the keys are.
     */
    public ColumnReference(Matrix source, DataColumn column, DataColumn localForeignKey, DataColumn remoteKey) {
        this.source = source;
        this.column = column;
        this.localForeignKey = localForeignKey;
        this.remoteKey = remoteKey;
        this.indexed = false;
    }

    /**
     * Empty instance for the converter to fill field by field; it delegates to the four-key
     * constructor, so indexed starts false.
     */
    protected ColumnReference() {
        this(null, null, null, null);
    }

    public Matrix getSource() {
        return source;
    }

    public DataColumn getColumn() {
        return column;
    }

    public DataColumn getLocalForeignKey() {
        return localForeignKey;
    }

    public DataColumn getRemoteKey() {
        return remoteKey;
    }

    public boolean isIndexed() {
        return indexed;
    }

    /**
     * Setters are package-private, so only code in this package can change a reference after it is
     * built.
     */
    void setSource(Matrix source) {
        this.source = source;
    }

    void setColumn(DataColumn column) {
        this.column = column;
    }

    void setLocalForeignKey(DataColumn localForeignKey) {
        this.localForeignKey = localForeignKey;
    }

    void setRemoteKey(DataColumn remoteKey) {
        this.remoteKey = remoteKey;
    }

    void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    /**
     * Compares all five fields, treating two nulls as equal; references with the same column but a
     * different source or indexed flag are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColumnReference that = (ColumnReference) o;

        if (indexed != that.indexed) return false;
        if (column != null ? !column.equals(that.column) : that.column != null) return false;
        if (localForeignKey != null ? !localForeignKey.equals(that.localForeignKey) : that.localForeignKey != null)
            return false;
        if (remoteKey != null ? !remoteKey.equals(that.remoteKey) : that.remoteKey != null) return false;
        if (source != null ? !source.equals(that.source) : that.source != null) return false;

        return true;
    }

    /**
     * Combines the same five fields as equals with the 31 multiplier, so equal references hash
     * equally; a null field adds 0 and indexed adds 1 or 0 last.
     */
    @Override
    public int hashCode() {
        int result;
        result = (source != null ? source.hashCode() : 0);
        result = 31 * result + (column != null ? column.hashCode() : 0);
        result = 31 * result + (localForeignKey != null ? localForeignKey.hashCode() : 0);
        result = 31 * result + (remoteKey != null ? remoteKey.hashCode() : 0);
        result = 31 * result + (indexed ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DCS[col=" + column + ",src=" + source + ",LFK=" + localForeignKey + ",RK=" + remoteKey + ",idx=" + indexed + "]";
    }
}
