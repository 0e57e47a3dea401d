package com.syverix.dataplane.report;

/**
 * An input format error whose message may be shown to users.
 */
public class UserVisibleInputFormatException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances compatible while it stays unchanged.
	 */
	private static final long serialVersionUID = 81238941234L;

	public UserVisibleInputFormatException(String message) {
		// The message may be shown to users as given.
		super(message);
	}
}
