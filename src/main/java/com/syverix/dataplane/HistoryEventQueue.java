/*
 * A named queue of history events that adds only a helper to enqueue the shutdown event.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.GenericEventQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryEventQueue extends GenericEventQueue<HistoryEvent> {

    private final Logger logger = LoggerFactory.getLogger(HistoryEventQueue.class);

    public HistoryEventQueue() {
        super("History Event Queue");
    }

    public void postShutdownEvent() {
        putEvent(HistoryEvent.shutdownEvent());
    }

}
