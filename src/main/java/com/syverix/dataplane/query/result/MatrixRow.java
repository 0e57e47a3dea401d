/*
 * Gives a handle on one row of a Matrix. It stores only the matrix and a row index, and forwards
 * every read or write of values and metadata to the matrix with that index, so changes land in the
 * shared matrix at once.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;

import java.util.List;

public class MatrixRow {

	private Matrix matrix;
	int rowNumber;

	public MatrixRow(Matrix matrix, int rowNum) {
		this.matrix = matrix;
		this.rowNumber = rowNum;
	}
	
	public Comparable getValue(DataColumn dataColumn) {
		return matrix.getValue(rowNumber, dataColumn);
	}

    public Number getNumberValue(DataColumn dataColumn) {
        return matrix.getNumberValue(rowNumber, dataColumn);
    }
    
	public Comparable[] getRow() {
		return matrix.getRow(rowNumber);
	}
	
	public void setValue(DataColumn dataColumn, Comparable value) {
		// Writes go through the matrix's permissive setter rather than a strict one.
		matrix.setValuePermissive(rowNumber, dataColumn, value);
	}
	
	public Object getMetadata(DataColumn dataColumn, String metadataKey) {
		return matrix.getMetadata(rowNumber, dataColumn, metadataKey);
	}
	
	public void setMetadata(DataColumn dataColumn, String metadataKey, Object value) {
		matrix.setMetadata(rowNumber, dataColumn, metadataKey, value);
	}
	
	// convenience methods for acting on this row:
	
	public List<DataColumn> getColumns() {
		return matrix.getColumns();
	}
	
	public int getRowNum() {
		return rowNumber;
	}
	
	public Matrix getMatrix() {
		return matrix;
	}
}
