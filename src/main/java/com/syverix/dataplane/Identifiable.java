package com.syverix.dataplane;

/**
 * A generic interface for objects identified by a Long ID, such as a
 * scheduled reports task or a thread record.
 *
 */
public interface Identifiable {
    /**
     * The id is a boxed Long, so implementations can return null.
     */
    public Long getId();
}
