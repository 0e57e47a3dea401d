/*
 * Binds the generic EventPullTask to IndexerEvent by supplying the indexer event queue, the
 * indexer event table and the "indexerEventAdded" message name, so all pull behaviour comes from
 * the base class.
 */
package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.ArsenaleIndexerEventTable;
import com.syverix.dataplane.IndexerEvent;
import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;

/**
 * Task listening for clustered indexer events and populating the local {@link IndexerEventQueue} for the local IndexManager
 * to react to.
 */
public class IndexerEventPullTask extends EventPullTask<IndexerEvent> {

    private static final long serialVersionUID = 600103204134L;

    public IndexerEventPullTask(IndexerEventQueue indexerEventQueue,
        ElectionManager electionManager, ClusterMessageListener clusterMessageListener,
        ArsenaleIndexerEventTable indexerEventTable, ArsenaleConnectionFactory connectionFactory) {

        // The connection factory is passed before the table here, the reverse of this
        // constructor's own parameter order.
        super(indexerEventQueue, electionManager, clusterMessageListener,
            connectionFactory, indexerEventTable, "indexerEventAdded");
    }
}
