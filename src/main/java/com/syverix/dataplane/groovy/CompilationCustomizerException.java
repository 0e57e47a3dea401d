/*
 * Unchecked exception that carries only a message, for compilation customizer errors.
 */
package com.syverix.dataplane.groovy;

public class CompilationCustomizerException extends RuntimeException {

	public CompilationCustomizerException(String message) {
		super(message);
	}
}
