/*
 * Collects FilterEntry objects in insertion order alongside a separate set of string keys. merge
 * appends the other collection's entries and unions its keys, so entries may repeat while keys
 * never do.
 */
package com.syverix.dataplane;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of filter entries together with their keys.
 */
public class FilterCollection {
    private List<FilterEntry> entries = new ArrayList<FilterEntry>();
    private Set<String> keys = new HashSet<String>();

    public List<FilterEntry> getEntries() {
        return entries;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Set<String> getKeys() {
        return keys;
    }

    public void addEntry(FilterEntry entry) {
        entries.add(entry);
    }

    public void addKey(String key) {
        keys.add(key);
    }

    public void merge(FilterCollection x) {
        entries.addAll(x.entries);
        keys.addAll(x.keys);
    }

    /**
     * Builds a new set on each call, so entries that share an id count once; getEntryCount can be
     * larger than this set's size.
     */
    public Set<Long> getEntryIds() {
        Set<Long> x = new HashSet<Long>();

        for (FilterEntry filterEntry : entries) {
            x.add(filterEntry.getId());
        }

        return x;
    }
}
