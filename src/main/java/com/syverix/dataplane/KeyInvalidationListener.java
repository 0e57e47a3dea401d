/*
 * Callback telling a listener that a cache key is no longer valid.
 */
package com.syverix.dataplane;

public interface KeyInvalidationListener
{
    void invalidate(String key);
}
