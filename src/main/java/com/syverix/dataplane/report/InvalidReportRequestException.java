/*
 * Checked exception for an invalid report request, carrying a message and, optionally, the
 * underlying cause.
 */
package com.syverix.dataplane.report;

/**
 * Thrown when a report request is invalid.
 */
public class InvalidReportRequestException extends Exception {
    private static final long serialVersionUID = 887291327471241L;
    
    public InvalidReportRequestException(String error) {
        super(error);
    }
    
    public InvalidReportRequestException(String error, Throwable cause) {
        super(error, cause);
    }
}
