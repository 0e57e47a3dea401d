/*
 * Checked exception type that adds no fields or behaviour of its own.
 */
package com.syverix.dataplane.report.config.spec;

public class DeferredSpecValidateException extends Exception {
}
