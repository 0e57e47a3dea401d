package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * This function aggregates a range of rows of a matrix column into a single value.
 */
@GroovySandboxAccessible
public interface MatrixAggregateFunction {
	/**
	 * Map subsets from a larger matrix into a new value.
	 * 
	 * @param srcMatrix The source matrix
	 * @param srcColumn The source column that will be subsetted
	 * @param fromRow The first row of the subset
	 * @param toRow The row after the last row of the subset
	 * @param destMatrix The destination matrix that will receive any rollups
	 * @param destColumn The destination column that will receive results
	 * @param destRow The destination row that will receive results
	 * @return The aggregated value
	 */
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int fromRow, int toRow, Matrix destMatrix, DataColumn destColumn, int destRow);
	
	/**
	 * Indicate the type of aggregate column that is returned
	 * 
	 * @param sourceType the input column type that is being subsetted and grouped by this aggregator
	 * @return The corresponding output data column type
	 */
	public DataColumnType getResultColumnType(DataColumnType sourceType);
}
