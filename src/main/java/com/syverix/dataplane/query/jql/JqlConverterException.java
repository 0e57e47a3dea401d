package com.syverix.dataplane.query.jql;

import java.util.Collection;

/**
 * Thrown when a JQL query cannot be converted.
 */
public class JqlConverterException extends SyntheticDatabaseTableException
{
	private String jqlQuery;

	/**
	 * Keeps the JQL text alongside the error messages held by the base exception.
	 */
	public JqlConverterException(String jqlQuery, Collection<String> theErrors)
	{
		super(theErrors);
		this.jqlQuery = jqlQuery;
	}
}
