/*
 * String-keyed cache where get never returns null but getIfPresent may.
 */
package com.syverix.dataplane;

import javax.annotation.Nonnull;

public interface AppCache<T>
{
    @Nonnull
    T get(final String key);
    
    T getIfPresent(final String key);
    
    void clear();
}
