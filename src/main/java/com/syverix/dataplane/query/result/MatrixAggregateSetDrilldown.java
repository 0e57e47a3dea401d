/*
 * Joins a range's distinct values as the comma splice does, then stores that text as "drilldown"
 * metadata on the destination row instead of returning it as the cell value.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

/**
 * Store the comma-separated values as drilldown metadata of the destination row
 */
@GroovySandboxAccessible
public class MatrixAggregateSetDrilldown implements MatrixAggregateFunction {
	private DataColumn drilldownColumn;
	
	public MatrixAggregateSetDrilldown(DataColumn drilldownColumn) {
		this.drilldownColumn = drilldownColumn;
	}
	
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, int firstRow, int lastRow, Matrix destMatrix, DataColumn destColumn, int destRow) {
		// Reuses the comma-splice instance and passes null for the destination arguments, since
		// that aggregator reads only the source matrix.
		Comparable result = MatrixAggregateCommaSplice.INSTANCE.aggregate(srcMatrix, srcColumn, firstRow, lastRow, null, null, 0);
		
		// now set the joined values as drilldown metadata
		destMatrix.setMetadata(destRow, drilldownColumn, "drilldown", result);
		
		// The cell value itself is null; the joined text lives only in the metadata at the
		// drilldown column.
		return null;
	}
	
	public DataColumnType getResultColumnType(DataColumnType sourceType) {
		return sourceType;
	}
}
