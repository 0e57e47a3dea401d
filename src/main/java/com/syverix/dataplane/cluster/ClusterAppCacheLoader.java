/*
 * Adapts a ValueLoader to the Atlassian CacheLoader interface by forwarding each missing key to it
 * to compute the value.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.ValueLoader;
import com.atlassian.cache.CacheLoader;

import javax.annotation.Nonnull;

public class ClusterAppCacheLoader implements CacheLoader<String, Object> {

    private ValueLoader appCacheLoader;

    public ClusterAppCacheLoader(ValueLoader appCacheLoader) {
        this.appCacheLoader = appCacheLoader;
    }

    @Override
    @Nonnull
    public Object load(String key) {
        return appCacheLoader.load(key);
    }

}
