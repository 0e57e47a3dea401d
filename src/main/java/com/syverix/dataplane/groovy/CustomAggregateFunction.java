/*
 * Wraps a Groovy closure as a matrix aggregate function. Each aggregate call passes the closure
 * the source matrix, the source column and the firstRow..lastRow range, and checks that the
 * closure's return value can be used as a Comparable. The result column keeps the source column's
 * type.
 */
package com.syverix.dataplane.groovy;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.MatrixAggregateFunction;
import com.syverix.dataplane.query.result.MatrixAggregationException;
import com.syverix.dataplane.util.DataColumn;
import com.syverix.dataplane.util.DataColumnType;

import groovy.lang.Closure;
import lombok.SneakyThrows;

public class CustomAggregateFunction implements MatrixAggregateFunction {

	private Closure closure;
	
	public CustomAggregateFunction(Closure closure) {
		this.closure = closure;
	}
	
	@SneakyThrows
	@SuppressWarnings("unchecked")
	@Override
	public Comparable aggregate(Matrix srcMatrix, DataColumn srcColumn, 
			int firstRow, int lastRow, Matrix destMatrix, 
			DataColumn destColumn, int destRow) {
		
		// Only the source side is passed to the closure, and its return value becomes the
		// aggregate.
		Object result = closure.call(srcMatrix, srcColumn, firstRow, lastRow);
		// A null result passes through unchanged. Any other result that is not Comparable, such as
		// a List, is rejected before the cast.
		if (result != null && !(result instanceof Comparable)) {
			throw new MatrixAggregationException(
					"Result of custom aggregation must be a Comparable, but " +
					"found instead " + result.getClass().getName());
		}
		return (Comparable)result;
	}

	@Override
	public DataColumnType getResultColumnType(DataColumnType srcColumnType) {
		return srcColumnType;
	}

}
