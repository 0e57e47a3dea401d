/*
 * Single-JVM CacheService: plain values, named caches and named locks live in in-memory maps keyed
 * by name, and the cluster messaging methods do nothing. Caches are created lazily on first
 * request and then shared by name. resetCaches empties them while keeping them registered.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.AppCacheImpl;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.CacheService;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NonClusteredDataManager implements CacheService {
	private static final Logger log = LoggerFactory.getLogger(NonClusteredDataManager.class);
	
	private Map<String, Object> values;
	private Map<String, AppCache> caches;
	/**
	 * A plain HashMap, so every access goes through synchronized (locks) in getLockForName.
	 */
	private final Map<String, Lock> locks;
		
	public NonClusteredDataManager() {
		this.values = new ConcurrentSkipListMap<String, Object>();
		this.caches = new ConcurrentSkipListMap<String, AppCache>();
		this.locks = new HashMap<String, Lock>();
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		// Unchecked cast; the type argument is not consulted, so a mismatched type fails only
		// where the caller uses the value.
		return (T)values.get(key);
	}

	@Override
	public <T extends Serializable> void set(String key, Class<T> type, T value) {
		values.put(key, value);
	}
	
	private AppCache getOrCreateCache(final String cacheName, final ValueLoader cacheLoader) {
		AppCache cache = caches.get(cacheName);
		// An existing cache is returned as is, so a different loader passed later for the same
		// name is ignored.
		if (cache != null) {
			return cache;
		}
		
		final AppCacheImpl appCache = new AppCacheImpl(cacheLoader);
		caches.put(cacheName, appCache);
		
		return appCache;
	}

	@Override
	public <T> AppCache<T> getAppCache(String cacheName, ValueLoader cacheLoader, Class<T> clazz) {
		// All three typed accessors share one cache per name, whatever element type is requested.
		return getOrCreateCache(cacheName, cacheLoader);
	}

	@Override
	public <T> AppCache<List<T>> getAppCacheAsListOf(String cacheName, ValueLoader cacheLoader, Class<T> type) {
		return getOrCreateCache(cacheName, cacheLoader);
	}

	@Override
	public <K, V> AppCache<Map<K, V>> getAppCacheAsMapOf(String cacheName, ValueLoader cacheLoader, Class<K> keyClass, Class<V> valueClass) {
		return getOrCreateCache(cacheName, cacheLoader);
	}
	
	@Override
	public Lock getLockForName(String lockName) {
		Lock lock;
		
		// Lookup and creation happen under one monitor, so each name maps to a single
		// ReentrantLock that later calls reuse.
		synchronized (locks) {
			lock = locks.get(lockName);
			if (lock == null) {
				lock = new ReentrantLock();
				locks.put(lockName, lock);
			}
		}
		
		return lock;
	}


	@Override
	public void resetCaches() {
		log.debug("Resetting app caches");
		for (Map.Entry<String, AppCache> entry : caches.entrySet()) {
			log.debug("Resetting cache {}", entry.getKey());
			entry.getValue().clear();
		}
	}

	@Override
	public void sendClusterMessage(String channel, String message) {
		// No-op
	}

	@Override
	public void registerListener(String channelName, ClusterMessageReceiver receiver) {
		// No-op
	}

	@Override
	public void unregisterListener(String channelName) {
		// No-op
	}
}
