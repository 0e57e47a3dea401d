package com.syverix.dataplane;

/**
 * An integer value that indicates an entry in a map column.
 */
public class MapColumnValue extends DataValue {
    public static String typeLabel = "map";

    private int index;

    public MapColumnValue(int jbmt, long key, int index) {
        super(jbmt, key);
        this.index = index;
    }

    /**
     * Returns the boxed index, not the map entry it points to.
     */
    @Override
    public Object getValue() {
        return index;
    }
}
