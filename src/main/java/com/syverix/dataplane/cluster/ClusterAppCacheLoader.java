package com.syverix.dataplane.cluster;

import com.syverix.dataplane.AppCacheLoader;
import com.atlassian.cache.CacheLoader;

import javax.annotation.Nonnull;

public class ClusterAppCacheLoader implements CacheLoader<String, Object> {

    private AppCacheLoader appCacheLoader;

    public ClusterAppCacheLoader(AppCacheLoader appCacheLoader) {
        this.appCacheLoader = appCacheLoader;
    }

    @Override
    @Nonnull
    public Object load(String key) {
        return appCacheLoader.load(key);
    }

}
