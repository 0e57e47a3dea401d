/*
 * Gives typed get and put access to one ehcache Cache supplied at construction. Each value is
 * stored as an Element under its raw key and cast back to V on read. IllegalStateException and
 * CacheException from the cache are rethrown as SimpleCacheException.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.cache.SimpleCacheException;

import lombok.SneakyThrows;
import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Element;

/**
 * A typed wrapper around an ehcache Cache
 *
 */
public class CacheWrapper<K, V> {

    private Cache cache;

    public CacheWrapper(Cache cache) {
        this.cache = cache;
    }

    @SneakyThrows
    public V get(K key) throws SimpleCacheException {
        try {
            Element element = cache.get(key);
            // A missing key yields null. The cast to V is unchecked, so a value of another type
            // fails only where the caller uses it.
            return element != null ? (V)element.getObjectValue() : null;
        } catch (IllegalStateException | CacheException ex) {
            throw new SimpleCacheException("Cache error", ex);
        }
    }

    @SneakyThrows
    public void put(K key, V value) throws SimpleCacheException {
        try {
            cache.put(new Element(key, value));
        } catch (IllegalStateException | CacheException ex) {
            throw new SimpleCacheException("Cache error", ex);
        }
    }

    public long getInMemorySize() {
        return cache.calculateInMemorySize();
    }
}
