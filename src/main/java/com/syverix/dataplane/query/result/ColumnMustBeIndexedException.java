package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;

/**
 * Used to indicate that a given column must be indexed.
 */
public class ColumnMustBeIndexedException extends IllegalArgumentException {
	/**
	 * A fixed id keeps the serialized form compatible when the class changes.
	 */
	private static final long serialVersionUID = 200481294312L;
	
	public ColumnMustBeIndexedException(String columnName) {
		super("Column must be indexed: "+columnName);
	}
	
	public ColumnMustBeIndexedException(DataColumn column) {
		// The name is read from the column, so a null column throws NullPointerException here.
		this(column.getName());
	}
}
