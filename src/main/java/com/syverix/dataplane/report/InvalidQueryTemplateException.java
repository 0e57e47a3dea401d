package com.syverix.dataplane.report;

/**
 * Thrown when a query template is invalid.
 */
public class InvalidQueryTemplateException extends Exception {
    private static final long serialVersionUID = 9812894123111234L;
    
    /**
     * Checked, so callers must handle it; ReportRunner logs it and drops the gadget.
     */
    public InvalidQueryTemplateException(String error) {
        super(error);
    }
}
