/*
 * A two-level map from an outer key to an inner HashMap of values, so each value is addressed by a
 * pair of keys. Inner maps are created on demand by put, remove and createMapFor, and no method
 * removes an outer key.
 */
package com.syverix.dataplane.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapMap<A,B,C> {
    Map<A,Map<B,C>> map;
    
    public MapMap() {
        map = new HashMap<A,Map<B,C>>();
    }
    
    public Boolean contains(A key) {
        return map.containsKey(key);
    }
    
    public void put(A aKey, B bKey, C value) {
        if (!map.containsKey(aKey)) map.put(aKey, new HashMap<B,C>());
        map.get(aKey).put(bKey, value);
    }
    
    /**
     * Creates an empty inner map when aKey is absent, so after a remove under a missing key,
     * contains and has(aKey) report true.
     */
    public void remove(A aKey, B bKey) {
        if (!map.containsKey(aKey)) map.put(aKey, new HashMap<B,C>());
        map.get(aKey).remove(bKey);
    }
    
    /**
     * Returns the live inner map, or null when aKey has never been given one.
     */
    public Map<B,C> getMapFor(A aKey) {
        return map.get(aKey);
    }
    
    public void createMapFor(A aKey) {
        if (getMapFor(aKey) == null) {
            map.put(aKey, new HashMap<B,C>());
        }
    }
    
    public Boolean has(A aKey) {
        return map.containsKey(aKey);
    }
    
    public Boolean has(A aKey,  B bKey) {
        Map<B,C> subMap = getMapFor(aKey);
        return subMap != null && subMap.containsKey(bKey);
    }
    
    public C get(A aKey, B bKey) {
        Map<B,C> subMap = getMapFor(aKey);
        return subMap != null ? subMap.get(bKey) : null;
    }
    
    public Set<A> keySet() {
        return map.keySet();
    }
    
    /**
     * The union of inner keys across all outer keys; a key present under several outer keys
     * appears once.
     */
    public Set<B> uniqueBKeys() {
        Set<B> keys = new HashSet<B>();
        for (A a : map.keySet()) {
            keys.addAll(map.get(a).keySet());
        }
        return keys;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        @SuppressWarnings("unchecked")
        MapMap<A,B,C> mm = (MapMap<A,B,C>) o;
        // Empty inner maps take part, so a MapMap holding key a with an empty inner map differs
        // from one without a.
        if (!map.equals(mm.map))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
