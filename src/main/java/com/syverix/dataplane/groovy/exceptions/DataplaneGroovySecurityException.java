/*
 * Common base for the Groovy security exceptions; extending SecurityException makes it and its
 * subtypes unchecked, with or without a cause.
 */
package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovySecurityException extends SecurityException {

	public DataplaneGroovySecurityException(String message) {
		super(message);
	}

	public DataplaneGroovySecurityException(String message, Throwable cause) {
		super(message, cause);
	}
}
