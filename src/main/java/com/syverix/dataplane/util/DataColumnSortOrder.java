/*
 * Fixed set of two default sort orders, ASCENDING with value 0 and DESCENDING with value 1, built
 * on PseudoEnum. The constructor is private, so code cannot create any other instances.
 */
package com.syverix.dataplane.util;

import java.io.InvalidObjectException;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Default sort order for a column.
 */
@XmlRootElement
public class DataColumnSortOrder extends PseudoEnum {

    public static final DataColumnSortOrder ASCENDING = new DataColumnSortOrder(0, "ASCENDING");
    public static final DataColumnSortOrder DESCENDING = new DataColumnSortOrder(1, "DESCENDING");

    private DataColumnSortOrder(int value, String name) {
        super(value, name);
    }

    @Override
    public Object readResolve() throws InvalidObjectException {
        // Maps a deserialized copy back to the shared constant with the same value, so identity
        // comparisons with ASCENDING and DESCENDING keep working; any other value is rejected.
        switch (getValue()) {
            case 0:
                return ASCENDING;
            case 1:
                return DESCENDING;
            default:
                throw new InvalidObjectException("Unexpected serialized value: " + getValue());
        }
    }
}
