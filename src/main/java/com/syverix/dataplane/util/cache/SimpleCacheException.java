/*
 * Checked exception that can be built empty or from a message and cause, with a fixed serial
 * version.
 */
package com.syverix.dataplane.util.cache;

public class SimpleCacheException extends Exception
{
    private static final long serialVersionUID = 3888818232L;

    public SimpleCacheException()
    {
    }

    public SimpleCacheException(String message, Throwable throwable)
    {
        super(message, throwable);
    }
}
