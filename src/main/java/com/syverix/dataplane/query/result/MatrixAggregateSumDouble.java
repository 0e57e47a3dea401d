/*
 * Adds up the numeric values of a row range as doubles.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Sum values of type float
 */
@GroovySandboxAccessible
public class MatrixAggregateSumDouble implements MatrixAggregateFunction {	
	public static MatrixAggregateSumDouble INSTANCE = new MatrixAggregateSumDouble();
	
	/**
	 * Narrows the interface's Comparable return type to Double.
	 */
	public Double aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		double sum = 0;
		
		for (int row = firstRow; row < lastRow; row++) {
			Number value = srcMatrix.getNumberValue(row, srcColumn);
			
			if (value != null) {
				// Null cells are skipped, so an empty or all-null range sums to 0.0.
				sum = sum + value.doubleValue();
			}
		}
		
		return sum;
	}

	/**
	 * HOURS stays HOURS; any other source type is reported as FLOAT.
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return (sourceType == DataColumnType.HOURS)?DataColumnType.HOURS:DataColumnType.FLOAT;
	}
}
