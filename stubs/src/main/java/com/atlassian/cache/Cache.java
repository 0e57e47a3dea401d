// Stand-in for the host's API (Jira): a named cache of the host, filled by its loader.
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void remove(K key);

    void removeAll();
}
