package com.syverix.dataplane.query.result;

/**
 * <p>Exception to be thrown on calls to functions which are not implemented. To be used
 * during development as placeholder.</p>
 */
public class NotImplementedException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public NotImplementedException () {
        super();
    }

    public NotImplementedException (String msg) {
        super(msg);
    }
	
}
