/*
 * Hands out integer row ids that do not collide between cluster nodes by giving each node a
 * numbered block of 100000 ids, recorded in a shared allocation table. getNewRid reuses the
 * current block until its expiry passes. allocateBlock then takes a cluster lock, deletes stale
 * rows and this node's own row, picks the lowest unlisted block number, and records it for this
 * node. Without clustering the node uses block 0 with an expiry far in the future.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.CacheService;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.RidAllocation;
import com.syverix.dataplane.RidAllocationTable;
import com.syverix.dataplane.TimedCount;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClusterRidAllocator {
    public static final int RID_ALLOCATOR_BLOCK_SIZE = 100000;
    private static final Logger logger = LoggerFactory.getLogger(ClusterRidAllocator.class);
    private CacheService dataManager;
    private ClusterManagerProxy clusterManager;
    private int currentBlock;
    private Date blockExpiry;
    /**
     * Counts the ids issued; it is not reset when the block is renewed and can wrap past
     * Integer.MAX_VALUE.
     */
    private int sequence = 0;

    public ClusterRidAllocator(DelegatingDataManager dataManager, ClusterManagerProxy clusterManager) {
        this.dataManager = dataManager;
        this.clusterManager = clusterManager;
        currentBlock = 0;
        blockExpiry = null;
    }

    public int getNewRid(PooledConnection conn) {
        if (blockExpiry == null || new Date().after(blockExpiry)) {
            logger.debug("Renewing our RID block allocation because the old one ({}) expired on {}", currentBlock, blockExpiry);
            TimedCount blockInfo = allocateBlock(conn);
            currentBlock = blockInfo.getCount();
            blockExpiry = blockInfo.getTimestamp();
        }

        sequence++;
        // map a wrapped-around sequence back to a non-negative value
        int position = sequence < 0 ? sequence - Integer.MIN_VALUE : sequence;

        // Example: block 3 with position 5 gives rid 300005, and position 100005 gives 300005
        // again. After the counter wraps, a sequence of Integer.MIN_VALUE maps to position 0 and
        // -1 maps to Integer.MAX_VALUE, so the position never goes negative.
        int rid = (currentBlock * RID_ALLOCATOR_BLOCK_SIZE) + (position % RID_ALLOCATOR_BLOCK_SIZE);
        logger.debug("Generated rid {} from block {}", rid, currentBlock);
        return rid;
    }

    private TimedCount allocateBlock(PooledConnection connection) {
        if (!clusterManager.isClustered()) {
            Date blockExpiry = new Date();
            // 87600 days, about 240 years, so a non-clustered node in effect never renews its
            // block.
            blockExpiry.setTime(blockExpiry.getTime() + (87600L*24*60*60*1000));
            return new TimedCount(0, blockExpiry);
        }

        // The truncated id is both stored and compared with each row's node id, so this node's
        // earlier allocation is matched in the same form.
        String nodeId = truncatedNodeId();

        // The named cluster lock serializes block selection across nodes, so two nodes cannot pick
        // the same free block.
        Lock lock = dataManager.getLockForName(getClass().getName() + ".ridAllocation");
        // Allocations older than 48 days are purged; our own block expires after 24 days and is then renewed.
        Date currentTimestamp = new Date();
        Date purgeTs = new Date(currentTimestamp.getTime() - 48 * 24 * 60 * 60 * 1000L);
        Date blockExpiry = new Date(currentTimestamp.getTime() + 24 * 24 * 60 * 60 * 1000L);

        Set<Integer> usedRanges = new HashSet<Integer>();

        RidAllocationTable ridAllocationTable = new RidAllocationTable();
        lock.lock();
        try {
            //remove any stale entries we see and build our blacklist
            for (RidAllocation info : ridAllocationTable.fetchAll(connection)) {
                if (info.getTimestamp().before(purgeTs)) {
                    logger.debug("Purging old rid allocation #{} from node {}", info.getRid(), info.getNodeId());
                    ridAllocationTable.delete(connection, info);
                } else if (info.getNodeId().equals(nodeId)) {
                    logger.debug("Removing the previous allocation for our node {}", nodeId);
                    ridAllocationTable.delete(connection, info);
                }

                // Each row's block is recorded, including rows just deleted, so this pass never
                // reuses a purged block or this node's previous one.
                usedRanges.add(info.getRid());
            }

            //find a safe block to use
            int allocBlock = 0;
            // Picks the lowest free number: with blocks 0, 1 and 3 in use, this picks 2.
            while (usedRanges.contains(allocBlock)) {
                allocBlock++;
            }

            //allocate the block
            ridAllocationTable.insert(connection, new RidAllocation(nodeId, allocBlock, new Timestamp(currentTimestamp.getTime())));

            logger.debug("This cluster node is using new RID allocation block #{}", allocBlock);
            return new TimedCount(allocBlock, blockExpiry);
        } finally {
            lock.unlock();
        }
    }

    private String truncatedNodeId() {
        String nodeId = clusterManager.getNodeId();
        //keep at most 40 characters
        if (nodeId.length() > 40) {
            nodeId = nodeId.substring(0, 40);
        }

        return nodeId;
    }
}
