/*
 * Holds a value with the time it was stored and an expired flag, all set only in the constructor.
 */
package com.syverix.dataplane;

import java.util.Date;

public class CachedValue {
    private Object value;
    private Date timestamp;
    private boolean expired;

    public CachedValue(Object value, Date timestamp, boolean expired) {
        this.value = value;
        this.timestamp = timestamp;
        this.expired = expired;
    }

    public Object getValue() { return value; }
    public Date getTimestamp() { return timestamp; }
    public boolean isExpired() { return expired; }
}
