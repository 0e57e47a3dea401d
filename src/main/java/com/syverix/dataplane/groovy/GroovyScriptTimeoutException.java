/*
 * Script error for timeouts; without the flag, the message is left out of the user-visible error,
 * as in the parent class.
 */
package com.syverix.dataplane.groovy;

public class GroovyScriptTimeoutException extends GroovyScriptException {
	private static final long serialVersionUID = 99991010812L;

	public GroovyScriptTimeoutException(String message, Throwable t) {
		super(message, t);
	}
	
	public GroovyScriptTimeoutException(String message, Throwable t, boolean includeMessageInUserVisibleError) {
		super(message, t, includeMessageInUserVisibleError);
	}

}
