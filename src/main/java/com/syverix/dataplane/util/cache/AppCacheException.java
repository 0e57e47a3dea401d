/*
 * Checked exception holding a message and cause. AppCacheManager throws it unchecked when a cache
 * lookup fails.
 */
package com.syverix.dataplane.util.cache;

public class AppCacheException extends Exception
{
    private static final long serialVersionUID = 898919231111314L;

    public AppCacheException()
    {
    }

    public AppCacheException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

}
