/*
 * Reads and writes string values in a cluster key/value table through pooled connections, and
 * creates that table on first init. init must run before any get or put; both treat a missing
 * table object as unavailable. getCachedValue reports every failure as AppCacheMissException,
 * which ClusterDataManager.get turns into null, while putCachedValue only logs. shutdown drops the
 * table object, so later reads miss and later writes are skipped.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.ClusterKeyValueStore;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.cache.AppCacheMissException;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClusterTableDao implements Shutdownable {
    private static final Logger logger = LoggerFactory.getLogger(ClusterTableDao.class);

    private ClusterKeyValueStore clusterTable;
    private ArsenaleConnectionFactory connectionFactory;
    /**
     * Used both to build the key/value store and to obtain the cluster lock for table creation, so
     * its platform services must already have been looked up.
     */
    private ClusterDataManager clusterDataManager;

    public ClusterTableDao(ArsenaleConnectionFactory connectionFactory, ClusterDataManager clusterDataManager) {
        this.connectionFactory = connectionFactory;
        this.clusterDataManager = clusterDataManager;
    }

    public void init() {
        PooledConnection conn = null;

        logger.debug("ClusterTableDao init begin");
        try {
            conn = connectionFactory.getNewOrThreadLocalConnection();

            clusterTable = new ClusterKeyValueStore(clusterDataManager);
            // The cluster-wide lock turns the existence check and creation into one step across
            // nodes, so only one node creates the table.
            Lock clusterTableCreation = clusterDataManager.getLockForName(this.getClass().getName() + ".createClusterTable");
            try {
                clusterTableCreation.lock();
                if (clusterTable.exists(conn)) {
                    logger.debug("The cluster table already exists and we do not need to create it");
                } else {
                    logger.debug("The cluster table does not exist, so we are creating it now");
                    clusterTable.createTable(conn);
                }
            } finally {
                clusterTableCreation.unlock();
            }

        } catch (SQLException e) {
            // This failure is only logged; clusterTable is already assigned, so later calls still
            // reach the database and report their SQL errors as misses.
            logger.error("Error creating cluster table", e);
        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(conn);
        }

        logger.debug("ClusterTableDao init complete");
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down ClusterTableDao");
        clusterTable = null;
    }

    /**
     * A null row value is turned into AppCacheMissException rather than returned.
     */
    @Nonnull
    String getCachedValue(String key) {
        PooledConnection conn = null;
        String rawValue = null;

        if (clusterTable == null) {
            logger.error("Could not get cache value because clusterTable was null");
            throw new AppCacheMissException();
        }

        try {
            conn = connectionFactory.getNewOrThreadLocalConnection();
            rawValue = clusterTable.getValue(conn, key);
            if (rawValue == null)
                throw new AppCacheMissException();
        } catch (SQLException e) {
            logger.error("Could not get from cluster table", e);
            throw new AppCacheMissException();
        } finally {
            // The connection is closed on every path, including after the miss exception is
            // thrown.
            AppUtil.optionallyCloseConnectionEatExceptions(conn);
        }

        return rawValue;
    }

    void putCachedValue(String key, String value) {
        if (clusterTable == null) {
            logger.error("Could not put cache value because clusterTable was null");
            return;
        }

        PooledConnection conn = null;
        try {
            conn = connectionFactory.getNewOrThreadLocalConnection();
            // SQL errors are logged and swallowed, so callers such as ClusterDataManager.set
            // cannot tell that the write failed.
            clusterTable.putValue(conn, key, value);
        } catch (SQLException e) {
            logger.error("Could not set to cluster table", e);
        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(conn);
        }

    }
}
