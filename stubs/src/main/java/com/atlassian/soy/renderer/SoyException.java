// Stand-in for the host's API (Jira): the exception of a failed Soy template rendering.
package com.atlassian.soy.renderer;

public class SoyException extends RuntimeException {
    public SoyException(String message) {
        super(message);
    }

    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
