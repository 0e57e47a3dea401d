// Stand-in for the host's API (Jira): the loader that computes a cache's missing value.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
