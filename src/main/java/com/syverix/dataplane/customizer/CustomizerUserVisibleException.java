/*
 * Customizer failure whose message is shown to the user as given, with an optional body, as with
 * the localized permission messages from CustomizerManager.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class CustomizerUserVisibleException extends CustomizerException {

	/**
	 * Optional extra text; it is null when one of the shorter constructors is used.
	 */
	private String body;

	public CustomizerUserVisibleException(final String message) {
		this(message, null);
	}

	public CustomizerUserVisibleException(final String message, String body) {
		this(message, body, null);
	}

	public CustomizerUserVisibleException(final String message, String body, final Throwable t) {
		super(message, t);
		this.body = body;
		// Turning annotations off makes getMessage() return the plain message instead of the
		// Groovy-annotated one.
		setIncludeGroovyAnnotations(false);
	}

	public String getBody() {
		return body;
	}
}
