/*
 * Checked, sandbox-accessible exception for customizer failures. By default its message is the
 * annotated form built by GroovyManager. An optional line number can be attached after
 * construction.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class CustomizerException extends Exception {
	private static final long serialVersionUID = 801023401234l;
	/**
	 * Defaults to true so getMessage() returns annotated text, while
	 * CustomizerUserVisibleException turns it off to show its plain message.
	 */
	private boolean includeGroovyAnnotations = true;
	private Integer lineNumber;

	public CustomizerException(final String message) {
		super(message, null);
	}

	public CustomizerException(final String message, final Throwable t) {
		super(message, t);
	}

	@Override
	public String getMessage() {
		return getMessage(includeGroovyAnnotations);
	}

	/**
	 * With false this returns the message given to the constructor, unchanged.
	 */
	public String getMessage(boolean includeGroovyAnnotations) {
		if (includeGroovyAnnotations) {
			return GroovyManager.generateAnnotatedErrorMessage(this, true);
		} else {
			return super.getMessage();
		}
	}

	/**
	 * Always annotates, whatever the flag is set to.
	 */
	public String getAnnotatedErrorMessage() {
		return GroovyManager.generateAnnotatedErrorMessage(this, true);
	}

	public void setIncludeGroovyAnnotations(boolean shouldIncludeGroovyAnnotations) {
		this.includeGroovyAnnotations = shouldIncludeGroovyAnnotations;
	}

	public Integer getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(Integer lineNumber) {
		this.lineNumber = lineNumber;
	}
}
