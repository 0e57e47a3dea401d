// Stand-in for the host's API (Jira): thrown when a path leaves the directory it must stay in.
package com.atlassian.jira.util;

public class PathTraversalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PathTraversalException() {
        super();
    }

    public PathTraversalException(String message) {
        super(message);
    }
}
