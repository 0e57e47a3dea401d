/*
 * Counts the rows in a range, returning the count boxed to match the source column's numeric kind.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Simple count of entries
 */
@GroovySandboxAccessible
public class MatrixAggregateCount implements MatrixAggregateFunction {		
	public static MatrixAggregateCount INSTANCE = new MatrixAggregateCount();

	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		// Every row in the range counts, including rows whose cell is null.
		long count = (lastRow - firstRow);
		
		// FLOAT and HOURS columns get a Double (3 rows give 3.0); any other type gets a Long (3).
		return (srcColumn.getType() == DataColumnType.FLOAT) || (srcColumn.getType() == DataColumnType.HOURS)?(Comparable)(double)count:(Comparable)count;
	}
	
	/**
	 * Reports LONG for every source type.
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return DataColumnType.LONG;
	}
}
