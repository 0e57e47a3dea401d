/*
 * Checked exception carrying only a message, with a fixed serialVersionUID.
 */
package com.syverix.dataplane.report.saved;

public class SavedReportNotFoundException extends Exception {
    private static final long serialVersionUID = 812394192834L;

    public SavedReportNotFoundException(String message) {
        super(message);
    }
}
