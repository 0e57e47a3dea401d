/*
 * Holds a value with an optional expiry time; a null expiry never expires.
 */
package com.syverix.dataplane;

import java.util.Date;

public class TimestampedValue {
    private Object value;
    private Date expiry;

    public TimestampedValue(Object value, Date expiry) {
        this.value = value;
        this.expiry = expiry;
    }

    /**
     * Expired only strictly after the expiry instant, so the value still counts as valid at the
     * exact expiry time.
     */
    public boolean isExpiredAt(Date at) {
        return expiry != null && at.after(expiry);
    }

    public Object getValue() {
        return value;
    }
}
