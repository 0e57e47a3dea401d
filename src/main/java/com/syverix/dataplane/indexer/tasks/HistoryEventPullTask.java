/*
 * Binds the generic EventPullTask to HistoryEvent by supplying the history event queue, the
 * history event table and the "historyEventAdded" message name, so all pull behaviour comes from
 * the base class.
 */
package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.ArsenaleHistoryEventTable;
import com.syverix.dataplane.HistoryEvent;
import com.syverix.dataplane.HistoryEventQueue;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;

/**
 * Task listening for clustered history events and populating the local queue.
 */
public class HistoryEventPullTask extends EventPullTask<HistoryEvent> {

    private static final long serialVersionUID = 7040012341L;

    public HistoryEventPullTask(HistoryEventQueue historyEventQueue,
        ElectionManager electionManager, ClusterMessageListener clusterMessageListener,
        ArsenaleHistoryEventTable historyEventTable, ArsenaleConnectionFactory connectionFactory) {
        // The base takes the connection factory before the table, the reverse of this
        // constructor's parameter order.
        super(historyEventQueue, electionManager, clusterMessageListener, connectionFactory, historyEventTable, "historyEventAdded");
    }

}
