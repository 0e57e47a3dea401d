/*
 * Script error for security failures; its only constructor requires the message-visibility flag.
 */
package com.syverix.dataplane.groovy;

public class GroovyScriptSecurityException extends GroovyScriptException {

	public GroovyScriptSecurityException(String message, Throwable t, boolean includeMessageInUserVisibleError) {
		super(message, t, includeMessageInUserVisibleError);
	}
	
}
