/*
 * Read-through cache: get returns the stored value for a key, or asks the ValueLoader for it and
 * keeps the result in a sorted concurrent map until clear empties it; getIfPresent runs the same
 * path.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.cache.AppCacheMissException;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nonnull;

public class AppCacheImpl implements AppCache
{
    private ValueLoader loader;

    private Map<String,Object> cache;

    public AppCacheImpl(ValueLoader loader)
    {
        this.loader = loader;
        this.cache = new ConcurrentSkipListMap<String,Object>();
    }

    @Override
    @Nonnull
    public Object get(String key)
    {
        Object res = cache.get(key);
        // A loaded null is rejected with IllegalStateException and never stored, so a null from
        // the map means the key has not been loaded yet.
        if (res == null) {
            res = loader.load(key);
            if (res == null) {
                throw new IllegalStateException("CacheLoader must not return null");
            }
            cache.put(key, res);
        }
        return res;
    }
 
    @Override
    public Object getIfPresent(String key)
    {
        try {
            return get(key);
        } catch (AppCacheMissException e) {
            return null;
        }
    }

    @Override
    public void clear()
    {
        cache.clear();
    }
}
