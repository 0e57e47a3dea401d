/*
 * Checked exception carrying a message about a report schedule.
 */
package com.syverix.dataplane.report.schedule;

public class InvalidReportScheduleException extends Exception {
    public InvalidReportScheduleException(String error) {
        super(error);
    }
}
