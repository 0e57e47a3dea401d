package com.syverix.dataplane;

import com.syverix.dataplane.cluster.ClusterMessageReceiver;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Combines several services: typed per-key values, named caches backed by a loader, cluster-wide
 * locks and named cluster messaging. set takes only Serializable values, while get is told the
 * expected class. sendClusterMessage reaches the receiver that registerListener stored under the
 * same listenerName. resetCaches clears the caches.
 */
public interface CacheService
{
    /**
     * Get specific value from the cache
     */
    public <T> T get(String key, Class<T> clazz);

    /**
     * Set specific value to the cache.
     */
    public <T extends Serializable> void set(String key, Class<T> clazz, T object);

    /**
     * Get a cache where cached content is instance of given class.
     */
    public <T> AppCache<T> getAppCache(String cacheName, ValueLoader cacheLoader, Class<T> clazz);

    /**
     * Get a cache in which each object is a list of Ts.
     */
    public <T> AppCache<List<T>> getAppCacheAsListOf(String cacheName, ValueLoader cacheLoader, Class<T> clazz);

    /**
     * Get a cache in which each value is a map with keys of class K and values of class V.
     */
    public <K,V> AppCache<Map<K,V>> getAppCacheAsMapOf(String cacheName, ValueLoader cacheLoader,
                                                       Class<K> keyType, Class<V> valueType);

    /**
     * Clear the caches.
     */
    public void resetCaches();

    /**
     * Get a cluster-wide lock based on some string name.
     */
    public Lock getLockForName(String name);

    /**
     * Send a cluster message.
     */
    public void sendClusterMessage(String listenerName, String message);

    /**
     * Register a cluster message reciever.
     */
    public void registerListener(String listenerName, ClusterMessageReceiver receiver);

    /**
     * Unregister a cluster message reciever.
     */
    public void unregisterListener(String listenerName);
}
