/*
 * Unchecked exception for a value of the wrong type, so callers need not declare it.
 */
package com.syverix.dataplane.query.result;

/**
 * Used to indicate that a data type is wrong.
 */
public class IncorrectDataTypeException extends RuntimeException {
	private static final long serialVersionUID = 88192834123412L;
	
	public IncorrectDataTypeException(String message) {
		super(message);
	}
	
	public IncorrectDataTypeException(String message, Throwable t) {
		super(message, t);
	}
	
	/**
	 * Builds the message from the required class's simple name and the value's full class name, or
	 * "null" when no value was given; for example, Double.class and "x" give "Data type Double was
	 * required, but found: java.lang.String".
	 */
	public IncorrectDataTypeException(Class<?> requiredType, Object providedValue) {
		this("Data type "+requiredType.getSimpleName()+" was required, but found: "+(providedValue!=null?providedValue.getClass().getName():"null"));
	}
}
