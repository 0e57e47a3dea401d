/*
 * Message-only subtype of the Groovy security exception, so callers can catch this case apart from
 * its siblings.
 */
package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovyCannotWhitelistUserInterfaceSecurityException extends DataplaneGroovySecurityException {
	public DataplaneGroovyCannotWhitelistUserInterfaceSecurityException(String message) {
		super(message);
	}
}
