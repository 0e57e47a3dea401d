package com.syverix.dataplane.query.jql;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class exception to handle errors when the Synthetic Database Table
 * creation fails at any point.
 */
public class SyntheticDatabaseTableException extends Exception
{
	private static final long serialVersionUID = 8988723941234L;

	private Collection<String> errors;

	/**
	 * The collection is stored without copying and must be non-null for getUserMessage.
	 */
	public SyntheticDatabaseTableException(Collection<String> theErrors)
	{
		super();
		errors = theErrors;
	}

	public SyntheticDatabaseTableException(String error)
	{
		super();
		errors = new ArrayList<String>();
		errors.add(error);
	}

	public SyntheticDatabaseTableException(String error, Throwable cause)
	{
		super(cause);
		errors = new ArrayList<String>();
		errors.add(error);
	}

	/**
	 * @return all errors logged
	 */
	public Collection<String> getErrorMessages()
	{
		return errors;
	}

	/**
	 * @return all errors as a semicolon delimited string
	 */
	public String getUserMessage()
	{
		// For example, ["a", "b"] gives "a; b", and an empty collection gives "".
		StringBuilder errorStr = new StringBuilder();

		for (String error : getErrorMessages())
		{
			if (errorStr.length() != 0)
				errorStr.append("; ");
			errorStr.append(error);
		}

		return errorStr.toString();
	}
}
