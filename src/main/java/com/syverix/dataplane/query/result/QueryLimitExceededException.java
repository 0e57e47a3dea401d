package com.syverix.dataplane.query.result;

/**
 * <p>Signals that a query limit has been exceeded.</p>
 */
public class QueryLimitExceededException extends Exception {
    private static final long serialVersionUID = 42424242412341L;
    
    /**
     * Checked, so every caller must catch or declare it.
     */
    public QueryLimitExceededException(String msg) {
        super(msg);
    }
}
