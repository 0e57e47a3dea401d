// Stand-in for the host's API (Jira): the service that hands out named caches.
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettingsBuilder.Settings settings);
}
