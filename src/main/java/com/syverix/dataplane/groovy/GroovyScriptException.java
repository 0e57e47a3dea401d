/*
 * Script error whose annotated, user-facing message is built by GroovyManager. A flag decides
 * whether this exception's own message is included in that text.
 */
package com.syverix.dataplane.groovy;

import com.syverix.dataplane.customizer.CustomizerException;

public class GroovyScriptException extends CustomizerException {
	private static final long serialVersionUID = 89123498123412555L;
	
	private boolean includeMessageInUserVisibleError;

	public GroovyScriptException(String message, Throwable t) {
		super(message, t);
		// The two-argument form keeps the message out of the user-visible error.
		includeMessageInUserVisibleError = false;
	}
	
	public GroovyScriptException(String message, Throwable t, boolean includeMessageInUserVisibleError) {
		super(message, t);
		this.includeMessageInUserVisibleError = includeMessageInUserVisibleError;
	}
	
	@Override
	public String getAnnotatedErrorMessage() {
		return GroovyManager.generateAnnotatedErrorMessage(this, includeMessageInUserVisibleError);
	}
	
}
