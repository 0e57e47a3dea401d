/*
 * Unchecked security error naming the type behind a denied value.
 */
package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovyRestrictedTypeSecurityException extends DataplaneGroovySecurityException {

	public DataplaneGroovyRestrictedTypeSecurityException(Object o) {
		// A Class argument is reported by its own name, e.g. String.class gives
		// "java.lang.String"; any other object is reported by its runtime class name.
		super("Access denied to restricted type at runtime: " + (o instanceof Class ? ((Class<?>) o).getName() : o.getClass().getName()));
	}
}
