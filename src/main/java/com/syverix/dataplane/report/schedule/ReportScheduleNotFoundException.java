/*
 * Checked exception raised when a schedule lookup finds no matching row, or several.
 */
package com.syverix.dataplane.report.schedule;

public class ReportScheduleNotFoundException extends Exception {
  public ReportScheduleNotFoundException(String message) {
    super(message);
  }
}
