package com.syverix.dataplane.report;

/**
 * Thrown when the user is invalid.
 */
public class InvalidUserException extends Exception {

    private static final long serialVersionUID = 81238941234L;
    
    /**
     * Takes only a message; no cause can be attached.
     */
    public InvalidUserException(String message) {
        super(message);
    }

}
