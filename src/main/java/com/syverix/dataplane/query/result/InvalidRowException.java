package com.syverix.dataplane.query.result;

/**
 * Used to indicate a data row is invalid
 */
public class InvalidRowException extends IllegalArgumentException {
	private static final long serialVersionUID = 400098189123412L;

	public InvalidRowException(int row) {
		// Negative or too-large indexes are reported as given, for example -1 gives "Invalid row:
		// -1".
		super("Invalid row: "+row);
	}
}
