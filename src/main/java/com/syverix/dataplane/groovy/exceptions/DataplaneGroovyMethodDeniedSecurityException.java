/*
 * Message-only subtype of the Groovy security exception, unchecked like its base.
 */
package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovyMethodDeniedSecurityException extends DataplaneGroovySecurityException {
	public DataplaneGroovyMethodDeniedSecurityException(String message) {
		super(message);
	}
}
