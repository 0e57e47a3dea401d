package com.syverix.dataplane.query.result;

/**
 * Thrown if an attempt to retrieve a {@link QueryResultSet} fails.
 */
public class QueryResultSetNotFoundException extends Exception
{

    /**
     * Fixed value so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 908798123841234L;

    public QueryResultSetNotFoundException(String message)
    {
        super(message);
    }

}
