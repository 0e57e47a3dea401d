/*
 * Event carrying a type and an enabled flag; the one-argument constructor sets enabled to true. A
 * shutdown event is built by shutdown() and recognised by isShutdown() purely from its
 * PRODUCT_SHUTDOWN type.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexerEventType;

public class IndexerEvent extends ReportBase {
    private IndexerEventType type;
    private boolean enabled;

    public IndexerEvent(IndexerEventType type, boolean enabled) {
        this.type = type;
        this.enabled = enabled;
    }

    public IndexerEvent(IndexerEventType type) {
        this(type, true);
    }

    public static IndexerEvent shutdown() {
        return new IndexerEvent(IndexerEventType.PRODUCT_SHUTDOWN);
    }

    public boolean isShutdown() {
        return type == IndexerEventType.PRODUCT_SHUTDOWN;
    }

    public IndexerEventType getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return type.toString() + "(" + enabled + ")";
    }
}
