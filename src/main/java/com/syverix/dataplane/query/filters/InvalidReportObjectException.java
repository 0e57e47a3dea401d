package com.syverix.dataplane.query.filters;

/**
 * Thrown when referencing an object that is not valid for this report
 */
public class InvalidReportObjectException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible while the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = 6701192315499L;

	public InvalidReportObjectException(String message) { super(message); }
	/**
	 * Keeps the underlying exception as the cause.
	 */
	public InvalidReportObjectException(String message, Exception e) { super(message, e); }
}
