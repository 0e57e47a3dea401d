/*
 * Creates the Ehcache manager from the classpath file /config/ehcache.xml during construction. It
 * then serves named caches from that manager, either raw or wrapped in CacheWrapper. Lookup
 * failures are rethrown as AppCacheException without a throws clause.
 */
package com.syverix.dataplane.util.cache;

import com.syverix.dataplane.CacheWrapper;

import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Handles initializing and looking up the caches.
 */
@Component
public class AppCacheManager
{
    private static final Logger log = LoggerFactory.getLogger(AppCacheManager.class);
    private CacheManager cacheManager;

    public AppCacheManager()
    {
        initCaches();
    }

    public void initCaches()
    {
        try 
        {
            URL url = AppCacheManager.class.getResource("/config/ehcache.xml");
            log.debug("Using cache configuration: " + url);
            // CacheManager.create returns Ehcache's singleton manager and builds it from the URL
            // only if none exists yet. A CacheException is logged but not rethrown, so the
            // component is still constructed.
            this.cacheManager = CacheManager.create(url);
        }
        catch (CacheException e)
        {
            log.error("Initialization failed", e);
        }
    }

    public <K,V> CacheWrapper<K,V> getSimpleCache(String cacheName)
    {
        return new CacheWrapper<K,V>(getCache(cacheName));
    }

    public Cache getCache(String cacheName)
    {
        try 
        {
            return cacheManager.getCache(cacheName);
        }
        catch (IllegalStateException e)
        {
            // Ehcache's IllegalStateException and ClassCastException are both wrapped, so callers
            // see a single exception type.
            throw sneakyThrow(new AppCacheException("Cache error", e));
        }
        catch (ClassCastException e)
        {
            throw sneakyThrow(new AppCacheException("Cache error", e));
        }
    }

    // Throws the checked exception without declaring it on the method.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
