/*
 * Keeps two maps keyed by a long id: a plain int per id, and a StringIndexTable per id that maps
 * strings to int codes and codes back to strings. Tables are created on first intern.
 */
package com.syverix.dataplane;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores integer values and string dictionaries by key.
 */
public class DictionaryIndex {
    private Map<Long, Integer> intByKey = new HashMap<Long, Integer>();
    private Map<Long, StringIndexTable> dictionaryByKey = new HashMap<Long, StringIndexTable>();

    public void putInt(long ridId, int value) {
        intByKey.put(ridId, value);
    }

    /**
     * The id must have been stored with putInt first, because the map value is unboxed to int.
     */
    public int getInt(long ridId) {
        return intByKey.get(ridId);
    }

    /**
     * Creates the id's table on first use, so each id has its own code space.
     */
    public int internString(long ridId, String x) {
        StringIndexTable listDictionary = dictionaryByKey.get(ridId);

        if (listDictionary == null) {
            listDictionary = new StringIndexTable();
            dictionaryByKey.put(ridId, listDictionary);
        }

        return listDictionary.intern(x);
    }

    /**
     * Returns null for an id that never interned a string, and does not create a table.
     */
    public String getOptionValue(long ridId, int value) {
        StringIndexTable listDictionary = dictionaryByKey.get(ridId);

        if (listDictionary == null) {
            return null;
        }

        return listDictionary.valueAt(value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it show up in getInt.
     */
    public Map<Long, Integer> getCustomFieldRidMap() {
        return intByKey;
    }
}
