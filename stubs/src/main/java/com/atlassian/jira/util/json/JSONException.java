// Stand-in for the host's API (Jira): thrown when JSON text cannot be read or a JSON value cannot be built.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
