/*
 * Checked exception for a drilldown that cannot be found; DrilldownJqlFunction reports it with the
 * same not-found message as a missing query result set.
 */
package com.syverix.dataplane.report.drilldown;

/**
 * Exception thrown when a drilldown is not found
 *
 *
 */
public class DrilldownNotFoundException extends Exception
{
    private static final long serialVersionUID = 9847812437891234L;

    public DrilldownNotFoundException()
    {
        super();
    }

    public DrilldownNotFoundException(String message)
    {
        super(message);
    }

    public DrilldownNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
