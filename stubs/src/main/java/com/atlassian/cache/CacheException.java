// Stand-in for the host's API (Jira): the unchecked exception of a failed cache operation (the cause is the loader's).
package com.atlassian.cache;

public class CacheException extends RuntimeException {
    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }

    public CacheException(Throwable cause) {
        super(cause);
    }
}
