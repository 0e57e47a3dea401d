/*
 * Adds up the numeric values of a row range as longs.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Sum values as long integers
 */
@GroovySandboxAccessible
public class MatrixAggregateSumLong implements MatrixAggregateFunction {
	public static MatrixAggregateSumLong INSTANCE = new MatrixAggregateSumLong();
	
	public Long aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		long sum = 0;
		
		for (int row = firstRow; row < lastRow; row++) {
			Number value = srcMatrix.getNumberValue(row, srcColumn);
			
			if (value != null) {
				// longValue drops each fraction before adding, so 1.9 and 2.9 sum to 3. Null cells
				// are skipped, and an empty range gives 0.
				sum = sum + value.longValue();
			}
		}
		
		return sum;
	}

	/**
	 * Uses the same type mapping as the double sum: HOURS for HOURS sources and FLOAT for all
	 * others.
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return (sourceType == DataColumnType.HOURS)?DataColumnType.HOURS:DataColumnType.FLOAT;
	}
}
