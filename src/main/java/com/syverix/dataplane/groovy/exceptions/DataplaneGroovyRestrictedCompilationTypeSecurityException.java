package com.syverix.dataplane.groovy.exceptions;

public class DataplaneGroovyRestrictedCompilationTypeSecurityException extends DataplaneGroovySecurityException {

	public DataplaneGroovyRestrictedCompilationTypeSecurityException(String className, int line, int col) {
		super("Access denied to restricted type: " + className + " - line " + line + " - column " + col);
	}
}
