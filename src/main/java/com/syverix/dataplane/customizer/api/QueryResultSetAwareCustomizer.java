/*
 * Contract for customizers bound to a query result set: column lookup by name, matrix get and set,
 * and access to the result set.
 */
package com.syverix.dataplane.customizer.api;

import com.syverix.dataplane.query.result.Matrix;
import com.syverix.dataplane.query.result.QueryResultSet;
import com.syverix.dataplane.util.DataColumn;

public interface QueryResultSetAwareCustomizer {
	
	DataColumn getColumn(String column);
	/**
	 * The varargs overload returns an array of columns for several names at once.
	 */
	DataColumn[] getColumn(String... columns);
	
	Matrix getMatrix();
	void setMatrix(Matrix matrix);
	
	QueryResultSet getQueryResultSet();
	
}
