/*
 * Groups DataValues under string keys and keeps insertion order within each key.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueMultiMap {
    Map<String, List<DataValue>> valuesByKey = new HashMap<String, List<DataValue>>();
    
    public ValueMultiMap() {

    }

    public void add(String key, DataValue value) {
        List<DataValue> curValues = get(key);
        
        // A key's list is created on its first add.
        if(curValues == null) {
            curValues = new ArrayList<DataValue>();
            valuesByKey.put(key, curValues);
        }

        curValues.add(value);
    }

    public Collection<String> keys() {
        // Returns the map's live key view.
        return valuesByKey.keySet();
    }
    
    public List<DataValue> get(String key) {
        // Returns null, not an empty list, for a key that was never added.
        return valuesByKey.get(key);
    }
}
