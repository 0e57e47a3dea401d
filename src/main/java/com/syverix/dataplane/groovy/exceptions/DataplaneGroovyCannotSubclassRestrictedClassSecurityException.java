/*
 * Unchecked security exception subtype that keeps both a message and the throwable that caused it.
 */
package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovyCannotSubclassRestrictedClassSecurityException extends DataplaneGroovySecurityException {

	public DataplaneGroovyCannotSubclassRestrictedClassSecurityException(String message, Throwable cause) {
		super(message, cause);
	}

}
