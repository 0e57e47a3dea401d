/*
 * Caches script results per issue. Entries are keyed by script hash, plus the user name for
 * scripts registered as per-user. An outer cache, obtained from the app cache manager after
 * construction, maps each issue id to a ValueCache of timestamped values. Storing creates an
 * issue's inner ValueCache on demand, lookup drops expired entries and reports them as misses, and
 * invalidation swaps in an empty inner cache. Storing, lookup, invalidation and per-user
 * registration are synchronized on the manager, so their read-then-write steps cannot interleave.
 */
package com.syverix.dataplane.report.calculatedvalue;

import com.syverix.dataplane.CacheWrapper;
import com.syverix.dataplane.TimestampedValue;
import com.syverix.dataplane.ValueCache;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.cache.AppCacheException;
import com.syverix.dataplane.util.cache.AppCacheManager;
import com.syverix.dataplane.util.cache.SimpleCacheException;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class CalculatedValueCacheManager implements InitializingBean
{
    private final static Logger LOG = LoggerFactory.getLogger(CalculatedValueCacheManager.class);

    private AppCacheManager appCacheManager;

    private CacheWrapper<Long,ValueCache> issueCache;
    
    private Set<String> perUserScripts;
    
    public CalculatedValueCacheManager(AppCacheManager appCacheManager)
    {
        this.appCacheManager = appCacheManager;
        perUserScripts = new HashSet<String>();
    }

    public void afterPropertiesSet()
    {
        try
        {
            if (false) throw (AppCacheException) null; // getSimpleCache throws it undeclared (AppCacheManager.sneakyThrow)
            issueCache = appCacheManager.getSimpleCache("com.syverix.dataplane.report.calculatedvalue.CalculatedValueCache");
        }
        catch (AppCacheException e)
        {
            LOG.error("Could not instantiate calculated value cache",e);
        }
    }
    
    public synchronized void cacheScriptValue(long issueId, String scriptHash, AppUser appUser, Object value, Date expiration)
    {
        try
        {
            String key = buildCacheKey(scriptHash,appUser);
            ValueCache cache = issueCache.get(issueId);
            // On the first store for an issue, a new inner cache is created and put into the outer
            // cache before the value is added to it.
            if (cache == null)
            {
                cache = new ValueCache();
                issueCache.put(issueId,cache);
            }
            // The expiration is kept with the value and checked only when the value is read back
            // in getScriptValue.
            cache.put(key, value, expiration);
        }
        catch (SimpleCacheException e)
        {
            LOG.error("Could not cache script value",e);
        }
    }
    
    /**
     * Pairs a value with a hit flag, so that a cached null value can be told apart from a miss.
     */
    public class CachedScriptValue
    {
        private Object value;
        
        private boolean hit;

        public CachedScriptValue(Object value, boolean hit)
        {
            this.value = value;
            this.hit = hit;
        }

        public Object getValue()
        {
            return value;
        }

        public boolean isHit()
        {
            return hit;
        }
    }
    
    public synchronized CachedScriptValue getScriptValue(long issueId, String scriptHash, AppUser appUser, Date now)
    {
        try
        {
            String key = buildCacheKey(scriptHash,appUser);
            ValueCache cache = issueCache.get(issueId);
            if (cache == null) return new CachedScriptValue(null,false);
            TimestampedValue timestampedValue = cache.get(key);
            if (timestampedValue == null) return new CachedScriptValue(null,false);
            // Expired entries are removed lazily on read and reported exactly like an absent key.
            if (timestampedValue.isExpiredAt(now))
            {
                cache.remove(key);
                return new CachedScriptValue(null,false);
            }
            return new CachedScriptValue(timestampedValue.getValue(),true);
        }
        catch (SimpleCacheException e)
        {
            LOG.error("Could not fetch script value from cache",e);
            // On a cache error the caller gets null instead of a miss result, so callers must test
            // for null before calling isHit.
            return null;
        }
    }
    
    /**
     * Registering a hash changes the key that buildCacheKey builds for it. Values stored earlier
     * under the bare hash are no longer found for that script.
     */
    public synchronized void addPerUserScript(String scriptHash)
    {
        perUserScripts.add(scriptHash);
    }
    
    public synchronized void invalidateIssue(long issueId)
    {
        try
        {
            // Putting an empty inner cache instead of removing the entry means later lookups for
            // the issue find no keys and return misses.
            issueCache.put(issueId, new ValueCache());
        }
        catch (SimpleCacheException e)
        {
            LOG.error("Error invalidating issue in cache",e);
        }
    }
    
    public long getInMemoryCacheSize()
    {
        return issueCache.getInMemorySize();
    }
    
    // Per-user scripts get the user name appended so each user has its own cached value
    private String buildCacheKey(String script, AppUser user)
    {
        // Example: an unregistered hash abc gives the key abc for every user. Once abc is
        // registered, user name u1 gives abc:u1 and a null user gives abc:null.
        if (!perUserScripts.contains(script)) return script;
        return script + ":" + (user != null ? user.getName() : "null");
    }
    
}
