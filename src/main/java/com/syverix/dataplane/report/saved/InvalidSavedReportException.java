package com.syverix.dataplane.report.saved;

/**
 * Signals an error while reading a saved report.
 */
public class InvalidSavedReportException extends Exception {
    /**
     * A fixed serial version keeps the serialized form stable across builds.
     */
    private static final long serialVersionUID = 888181234L;

    public InvalidSavedReportException(String error) {
        super(error);
    }
}
