/*
 * A named queue of indexer events whose helper enqueues the event returned by
 * IndexerEvent.shutdown().
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.GenericEventQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexerEventQueue extends GenericEventQueue<IndexerEvent> {

    private final Logger logger = LoggerFactory.getLogger(HistoryEventQueue.class);

    public IndexerEventQueue() {
        super("Indexer Event Queue");
    }

    public void postIndexerEvent() {
        putEvent(IndexerEvent.shutdown());
    }

}
