/*
 * Checked exception that carries a message and the cause of a failed report send.
 */
package com.syverix.dataplane.report.schedule;

public class SendReportException extends Exception {
  public SendReportException(String message, Throwable cause) {
    super(message, cause);
  }
}
