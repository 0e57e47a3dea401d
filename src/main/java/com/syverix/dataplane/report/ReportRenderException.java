/*
 * Checked exception for report rendering failures, with a message and an optional cause.
 */
package com.syverix.dataplane.report;

public class ReportRenderException extends Exception {
    private static final long serialVersionUID = 221881899812341L;
    
    public ReportRenderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReportRenderException(String message) {
        super(message);
    }
}
