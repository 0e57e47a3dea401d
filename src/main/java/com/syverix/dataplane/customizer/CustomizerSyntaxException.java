/*
 * Sandbox-accessible CustomizerException for malformed customizer input, such as an unknown export
 * format in ExportCustomizerImpl. It keeps the annotated-message default of its parent.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class CustomizerSyntaxException extends CustomizerException {

	private static final long serialVersionUID = 9881234891234l;

	public CustomizerSyntaxException(final String message) {
		super(message);
	}

	public CustomizerSyntaxException(final String message, final Throwable t) {
		super(message, t);
	}
}
