package com.syverix.dataplane.query.result;

import com.syverix.dataplane.util.DataColumn;

/**
 * Used to indicate that data within a matrix was specified for an invalid column.
 */
public class InvalidColumnException extends IllegalArgumentException {
	private static final long serialVersionUID = 898919121111131L;
	
	public InvalidColumnException(String column) {
		// The cause is set to null explicitly.
		super("Invalid column: "+column, null);
	}
	
	public InvalidColumnException(DataColumn column) {
		// A null column gives "Invalid column: null" instead of failing.
		this(column!=null?column.getName():null);
	}
	
	public InvalidColumnException(int column) {
		// An index column is reported by number, for example 3 gives "Invalid column: 3".
		this(Integer.toString(column));
	}
}
