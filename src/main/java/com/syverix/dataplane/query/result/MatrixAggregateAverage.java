/*
 * Averages the numeric values in the half-open row range, leaving null cells out of both the sum
 * and the divisor.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Average values of type float and hours
 */
@GroovySandboxAccessible
public class MatrixAggregateAverage implements MatrixAggregateFunction {	
	public static MatrixAggregateAverage INSTANCE = new MatrixAggregateAverage();
	
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		double sum = 0;
		int empty = 0;
		
		for (int row = firstRow; row < lastRow; row++) {
			Number value = srcMatrix.getNumberValue(row, srcColumn);
			
			if (value != null) {
				sum = sum + value.doubleValue();
			} else {
				empty++;
			}
		}
		
		// Only non-null rows are counted; rows holding 2, null, 4 and null give empty 2, count 2
		// and a result of 3.0. An empty or all-null range returns 0.0 instead of dividing by zero.
		int count = lastRow - firstRow - empty;
		
		return (count !=0)?(sum / count):0.0;
	}

	/**
	 * HOURS stays HOURS; every other source type is reported as FLOAT.
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return (sourceType == DataColumnType.HOURS)?DataColumnType.HOURS:DataColumnType.FLOAT;
	}
}
