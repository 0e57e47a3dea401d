package com.syverix.dataplane.report.drilldown;

/**
 * Exception thrown when a drilldown row is not found
 *
 *
 */
public class DrilldownRowNotFoundException extends Exception
{
    /**
     * Only the no-argument constructor exists, so it carries no message or cause.
     */
    private static final long serialVersionUID = 17887189991L;
}
