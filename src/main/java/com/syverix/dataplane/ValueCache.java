/*
 * Stores values under string keys together with a caller-supplied timestamp, backed by a
 * ConcurrentHashMap so several threads can read and write it.
 */
package com.syverix.dataplane;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ValueCache {
    private Map<String, TimestampedValue> values;

    public ValueCache() {
        this.values = new ConcurrentHashMap<String, TimestampedValue>();
    }

    public void put(String key, Object value, Date currentTime) {
        // Replaces any earlier entry for the key; nothing here expires entries. A null key throws
        // NullPointerException.
        values.put(key, new TimestampedValue(value, currentTime));
    }

    public TimestampedValue get(String key) {
        // Returns null for an unknown key.
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
