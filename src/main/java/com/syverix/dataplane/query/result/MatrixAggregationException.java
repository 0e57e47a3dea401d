/*
 * Exception for matrix aggregation failures, built on CustomizerException with a message and an
 * optional cause.
 */
package com.syverix.dataplane.query.result;

import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

@GroovySandboxAccessible
public class MatrixAggregationException extends CustomizerException {
    private static final long serialVersionUID = 50123412323994L;

    public MatrixAggregationException(String message) {
        // No cause is supplied here, so the superclass receives null.
        super(message, null);
    }

    public MatrixAggregationException(String message, Throwable t) {
        super(message, t);
    }
}
