/*
 * Checked exception for chart failures, with an optional cause; serialVersionUID fixes its
 * serialized form.
 */
package com.syverix.dataplane.chart;

public class ChartException extends Exception {
    private static final long serialVersionUID = 200111121L;

    public ChartException(String msg, Throwable t) {
        super(msg, t);
    }

    public ChartException(String msg) {
        super(msg);
    }
}
