/*
 * Provides a cluster-wide key/value store, named app caches, cluster locks and cluster messaging
 * on top of Jira platform services. Values are serialized to XML with XStream, written to a shared
 * table through ClusterTableDao, and read back through an Atlassian cache built with that DAO.
 * afterPropertiesSet looks up the platform services, and init, called lazily by get and set,
 * prepares the table and cache once. Every cache key and cache name gets the app version appended,
 * so different app versions keep separate entries.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.AtlassianAppCache;
import com.syverix.dataplane.CacheFactory;
import com.syverix.dataplane.CacheService;
import com.syverix.dataplane.ClusterMessageAdapter;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.cache.AppCacheMissException;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClusterDataManager implements CacheService, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(ClusterDataManager.class);
    private static final Integer defaultCacheSize = 100;
    @Autowired
    ClusterTableDao clusterTableDao;
    private CacheManager cacheManager;
    /**
     * Typed as Object and cast to ClusterLockService at each use; it stays null if the lookup in
     * afterPropertiesSet threw.
     */
    private Object clusterLockService;
    private Object clusterMessagingService;
    /**
     * Declared volatile so that resetCaches, which is not synchronized, sees the flag set inside
     * the synchronized init.
     */
    private volatile boolean initialized = false;
    private volatile Cache<String, Object> cache;
    /**
     * Keyed by versioned cache name and guarded by lock, so each name maps to a single
     * AtlassianAppCache.
     */
    private Map<String, AtlassianAppCache> appCaches;
    private Lock lock;
    /**
     * Keeps the consumer registered for each channel, so unregisterListener can pass that same
     * instance back to the messaging service.
     */
    private Map<String, Object> channelListeners;
    private XStream xstream;//this is used for serialization and deserialization

    public ClusterDataManager() {
        channelListeners = new ConcurrentHashMap<String, Object>();
        appCaches = new ConcurrentHashMap<String, AtlassianAppCache>();
        lock = new ReentrantLock();
        xstream = new XStream(new Xpp3Driver());
        xstream.allowTypesByWildcard(new String[] { "com.syverix.dataplane.**" });
    }


    @Override
    public void afterPropertiesSet() {
        // Each lookup is wrapped separately and any Throwable is swallowed, so one missing service
        // leaves only its own field null.
        try {
            cacheManager = ComponentAccessor.getComponentOfType(CacheManager.class);
        } catch (Throwable throwable) {
        }
        try {
            clusterLockService = ComponentAccessor.getComponentOfType(ClusterLockService.class);
        } catch (Throwable throwable) {
        }
        try {
            clusterMessagingService = ComponentAccessor.getComponentOfType(ClusterMessagingService.class);
        } catch (Throwable throwable) {
        }
    }

    public synchronized void init() {
        // The synchronized method and this flag run table setup and cache creation once; get and
        // set call init on every use.
        if (!initialized) {
            clusterTableDao.init();
            cache = new CacheFactory().createDataCache(cacheManager, versionedKey(this.getClass().getName() + ".cache"), clusterTableDao, defaultCacheSize);
            // Clears any entries the cache manager still holds under this name, so values are read
            // from the table again.
            cache.removeAll();
            if (cache == null) {
                throw new IllegalStateException("We cannot proceed if the CacheManager returns a null cache!");
            }
            initialized = true;
        }
    }

    private <T> String serialize(T object, Class<T> type) {
        return xstream.toXML(object);
    }

    /**
     * The type is checked after parsing; a mismatch or a null result throws IllegalStateException
     * instead of returning a wrongly typed value.
     */
    private <T> T deserialize(String serializedValue, Class<T> type) {
        Object result = xstream.fromXML(serializedValue);
        if (type.isInstance(result))
            return (T) result;
        else
            throw new IllegalStateException("Tried to deserialize type " + type.toString() + " but got "
                    + (result == null ? "null" : result.getClass().toString()));
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        init();
        Object cached;
        try {
            // On a miss the cache loads from the table; ClusterTableDao.getCachedValue throws
            // AppCacheMissException when the key is absent or cannot be read.
            cached = cache.get(versionedKey(key));
        } catch (CacheException e) {
            Throwable e2 = e.getCause();
            // The cache may wrap the loader's exception, so the cause is checked one and two
            // levels deep; either case counts as a miss and returns null, and anything else is
            // rethrown.
            if (e2 != null && (e2 instanceof AppCacheMissException || e2.getCause() instanceof AppCacheMissException))
                return null;
            else
                throw e;
        } catch (AppCacheMissException e) {
            return null;
        }
        if (!(cached instanceof String))
            throw new IllegalStateException("Cached value should have had type of string, but instead had " + cached.getClass().toString());
        else
            return deserialize((String) cached, clazz);
    }

    @Override
    public <T extends Serializable> void set(String key, Class<T> clazz, T value) {
        init();
        // Reading first lets an unchanged value skip the database write and cache removal; a key
        // not yet stored reads as null.
        T prevValue = get(key, clazz);
        if (AppUtil.nullPermittingEquals(prevValue, value)) {
            return;
        }
        String valueString = serialize(value, clazz);
        String vKey = versionedKey(key);
        // The table is written first and the cache entry dropped afterwards, so the next get loads
        // the new value.
        clusterTableDao.putCachedValue(vKey, valueString);
        cache.remove(vKey);
    }

    private AppCache createAppCache(String cacheName, ValueLoader loader) {
        final String versionedCacheName = versionedKey(cacheName);
        // The lock makes the check-then-create step atomic, so concurrent callers receive the same
        // AtlassianAppCache for a name.
        lock.lock();
        try {
            if (appCaches.containsKey(versionedCacheName))
                return appCaches.get(versionedCacheName);
            final CacheFactory cf = new CacheFactory();
            Cache<String, Object> cache = cf.getAppCache(cacheManager, versionedKey(cacheName), loader);
            cache.removeAll();
            AtlassianAppCache appCache = new AtlassianAppCache(cache);
            appCaches.put(versionedCacheName, appCache);
            return appCache;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T extends Object> AppCache<T> getAppCache(
            String cacheName, ValueLoader loader, Class<T> cacheObjectClass) {
        // All three variants return the same cache for a name; the class arguments only fix the
        // generic return type.
        return createAppCache(cacheName, loader);

    }

    @Override
    public <T extends Object> AppCache<List<T>> getAppCacheAsListOf(String cacheName, ValueLoader loader, Class<T> listClass) {
        return createAppCache(cacheName, loader);
    }

    @Override
    public <K extends Object, V extends Object> AppCache<Map<K, V>> getAppCacheAsMapOf(String cacheName,
                                                                                       ValueLoader loader, Class<K> keyClass, Class<V> valueClass) {
        return createAppCache(cacheName, loader);
    }

    @Override
    public void resetCaches() {
        // Before init there is no data cache to clear.
        if (!initialized) {
            logger.debug("Not yet initialized. Skipping resetting app caches.");
            return;
        }

        logger.debug("Resetting app caches");
        cache.removeAll();
        // The lock keeps this iteration from overlapping with createAppCache adding a cache.
        lock.lock();
        try {
            for (Map.Entry<String, AtlassianAppCache> cache : appCaches.entrySet()) {
                logger.debug("Resetting cache {}", cache.getKey());
                cache.getValue().clear();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Lock getLockForName(String lockName) {
        return ((ClusterLockService) clusterLockService).getLockForName(lockName);
    }

    @Override
    public void sendClusterMessage(String channel, String message) {
        logger.debug("send message: channel=" + channel + "; message=" + message);
        ((ClusterMessagingService) clusterMessagingService).sendRemote(channel, message);
    }

    @Override
    public void registerListener(String channelName, ClusterMessageReceiver listener) {
        // ClusterMessageAdapter converts the receiver into the platform's consumer type.
        ClusterMessageConsumer consumer = new ClusterMessageAdapter(listener).toConsumer();
        ((ClusterMessagingService) clusterMessagingService).registerListener(channelName, consumer);
        channelListeners.put(channelName, consumer);
    }

    @Override
    public void unregisterListener(String channelName) {
        Object consumer = channelListeners.get(channelName);
        // An unknown channel is logged and ignored rather than passed to the messaging service.
        if (consumer == null) {
            logger.error("Could not remove unknown channel listener: " + channelName);
            return;
        }

        ((ClusterMessagingService) clusterMessagingService).unregisterListener(channelName, (ClusterMessageConsumer) consumer);
        channelListeners.remove(channelName);
    }

    /**
     * Returns a versioned key (key) that can be used with caches in order to maintain version-safe state
     * between different versions of the app.
     *
     * @param key a String to be used as a key
     * @return key a String that can be used as the key to the underlying cache, which is safe between version changes.
     */
    private String versionedKey(String key) {
        // For example, key "x" with version string "v" gives "x-v".
        return key + "-" + VersionInfo.getVersionString();
    }
}
