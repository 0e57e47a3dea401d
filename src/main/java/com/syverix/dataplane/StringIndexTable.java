/*
 * Assigns each distinct string a dense index in first-seen order and looks strings up by that
 * index.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringIndexTable {
    private static final Logger log = LoggerFactory.getLogger(StringIndexTable.class);
    private Map<String, Integer> indexes = new HashMap<String, Integer>();
    private ArrayList<String> values = new ArrayList<String>();
    public StringIndexTable() {}

    /**
     * A repeated key keeps its index: interning "a", "b", "a" returns 0, 1, 0.
     */
    public int intern(String key) {
        Integer out = indexes.get(key);
        if(out != null) {
            return out;
        }
        
        values.add(key);
        int pos = values.size() - 1;
        indexes.put(key, pos);
        return pos;
    }

    public String valueAt(int index) {
        // An out-of-range index returns null rather than throwing.
        if(index < 0 || index >= values.size()) {
            return null;
        }
        return values.get(index);
    }
}
