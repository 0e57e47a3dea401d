/*
 * Returns the value at a fixed percentile of a row range by sorting the range's numbers and
 * picking one by index, with no interpolation.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

import java.util.Arrays;

/**
 * Return a specific percentile
 */
@GroovySandboxAccessible
public class MatrixAggregatePercentile implements MatrixAggregateFunction {
	/**
	 * Shared ready-made instances for the 10th, 50th and 90th percentiles.
	 */
	public static MatrixAggregatePercentile INSTANCE_10TH = new MatrixAggregatePercentile(10);
	public static MatrixAggregatePercentile INSTANCE_50TH = new MatrixAggregatePercentile(50);
	public static MatrixAggregatePercentile INSTANCE_90TH = new MatrixAggregatePercentile(90);
	
	private int percentile;
	
	/**
	 * Accepts 0 to 100 inclusive; anything else throws at construction time.
	 */
	public MatrixAggregatePercentile(int percentile) {
		if ((percentile < 0) || (percentile > 100)) {
			throw new IllegalArgumentException("Percentile must be between 0 and 100");
		}
		
		this.percentile = percentile;
	}
	
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		int count = lastRow - firstRow;
		
		// no values
		if (count == 0) {
			// An empty range returns an Integer 0, not a Double.
			return 0;
		}
		
		double[] values = new double[count];
		
		for (int row = 0; row < count; row++) {
			Number number = srcMatrix.getNumberValue(firstRow + row, srcColumn);
			
			// Null cells count as 0.0, so they are sorted in and can pull low percentiles down.
			values[row] = (number==null?0.0:number.doubleValue());
		}
		
		Arrays.sort(values);
		
		int index = 0;
		
		if (percentile == 0) {
			// special case
			index = 0;
		}
		else 
			if (percentile == 100) {
				// special case
				index = (count - 1);
			}
			else {
				// normal case
				index = (int) (count * ((double)percentile / 100D));
				
				// The index is the floor of count times percentile over 100; for 5 values at 90
				// that is 4.5, giving 4, the largest value. For 10 values at 50 it is 5, the sixth
				// smallest. This check clamps the index to the last element.
				if (index == count) {
					index = (count - 1);
				}
			}
		
		// Autoboxes the chosen double to a Double.
		return values[index];
	}
	
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return (sourceType == DataColumnType.HOURS)?DataColumnType.HOURS:DataColumnType.FLOAT;
	}
}
