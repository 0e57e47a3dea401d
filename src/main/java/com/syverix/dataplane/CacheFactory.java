/*
 * Builds Atlassian caches whose entries expire after 60 minutes without access and whose misses
 * load through cluster loaders. A loader either wraps a ValueLoader or reads from a
 * ClusterTableDao. Each call asks the CacheManager for the named cache with these settings.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.cluster.ClusterAppCacheLoader;
import com.syverix.dataplane.cluster.ClusterDataCacheLoader;
import com.syverix.dataplane.cluster.ClusterTableDao;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

public class CacheFactory
{
	/**
	 * Null marker for no entry limit; comparing against it by reference amounts to a plain null
	 * test.
	 */
	private static final Integer NO_MAX_ENTRIES=null;
	
	public Cache getAppCache(
		CacheManager cacheManager,
		String cacheName,
		ValueLoader valueLoader
		) {
		// App caches are never size-limited.
		return createCache(cacheManager,cacheName,valueLoader,NO_MAX_ENTRIES);
    }
	
    public Cache createCache(
    	CacheManager cacheManager,
    	String cacheName,
    	ValueLoader valueLoader,
    	Integer maxEntries
    	) {
    	CacheSettingsBuilder cb=new CacheSettingsBuilder();
    	cb.expireAfterAccess(60,TimeUnit.MINUTES);
        // Any non-null limit caps the cache, e.g. 500 allows at most 500 entries.
        if(maxEntries!=NO_MAX_ENTRIES) {
            cb.maxEntries(maxEntries);
        }
		return cacheManager.getCache(
			cacheName,
			new ClusterAppCacheLoader(valueLoader),
			cb.build()
			);
	}
    
    public Cache createDataCache(
    	CacheManager cacheManager,
    	String cacheName,
    	ClusterTableDao clusterTableDao,
    	Integer maxEntries
    	) {
    	CacheSettingsBuilder cb=new CacheSettingsBuilder();
    	cb.expireAfterAccess(60,TimeUnit.MINUTES);
        if(maxEntries!=NO_MAX_ENTRIES) {
            cb.maxEntries(maxEntries);
        }
		return cacheManager.getCache(
			cacheName,
			new ClusterDataCacheLoader(clusterTableDao),
			cb.build()
			);
	}
}
