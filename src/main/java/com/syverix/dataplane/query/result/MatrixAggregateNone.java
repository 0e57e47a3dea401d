/*
 * Placeholder for columns that are not aggregated: it gives null for every range and keeps the
 * source column type unchanged.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Simple filter for any non-aggregated column
 */
@GroovySandboxAccessible
public class MatrixAggregateNone implements MatrixAggregateFunction {		
	public static MatrixAggregateNone INSTANCE = new MatrixAggregateNone();

	/**
	 * Reads nothing from either matrix and ignores all arguments.
	 */
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
    	return null;
	}
	
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return sourceType;
	}
}
