/*
 * Checked exception for failed history calculations, built with a message and optionally the
 * exception that caused it.
 */
package com.syverix.dataplane.indexer;

@SuppressWarnings("serial")
public class HistoryCalculatorException extends Exception {
	private static final long serialVersionUID = 2000812348912341L;

	public HistoryCalculatorException(String message) {
        super(message);
    }

	public HistoryCalculatorException(String message, Exception e) {
        super(message, e);
    }
}
