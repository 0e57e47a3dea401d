package com.syverix.dataplane;

import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.cluster.IllegalCacheLoaderStateException;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assign numeric IDs to custom field names
 */
public class CustomFieldIdTable extends AbstractTable
{
    private static final String cacheName = CustomFieldIdTable.class.getName() + ".fieldIdMap";
    private static final org.slf4j.Logger log = LoggerFactory.getLogger(CustomFieldIdTable.class);
    /**
     * Static, so only one thread in this JVM inserts a field name at a time, across all instances.
     */
    private static final Lock lock = new ReentrantLock();

    private final ArsenaleConnectionFactory connectionFactory;
    private AppCache<Long> cache;
    /**
     * Shared by all threads; every pushLevel must be matched by exactly one popLevel.
     */
    private static LogLevelStack logSuppressor = new LogLevelStack(Logger.getLogger("com.atlassian.jira.ofbiz.ConnectionPoolHealthSqlInterceptor"));

    public CustomFieldIdTable(ArsenaleConnectionFactory factory, DelegatingDataManager delegatingDataManager) {
        super("artstatecfid");

        // The cache is always initialized, but may be empty.
        this.connectionFactory = factory;
        // On a miss the cache asks CustomFieldIdLoader, which reads artstatecfid.
        cache = delegatingDataManager.getAppCache(cacheName, new CustomFieldIdLoader(factory), Long.class);
    }

    private void invalidateCache() {
        cache.clear();
    }

    public void createTable(PooledConnection pc)
    {
        // Ids cached from an earlier table would not match the new one.
        invalidateCache();
        TableDefinition tableDef = new TableDefinition(getTableName(),
            new ColumnDefinition[] {
                new ColumnDefinition("id", ColumnType.SEQUENCE, IndexType.PRIMARY),
                new ColumnDefinition("fieldname", ColumnType.STRING, 255, IndexType.INDEXED)
            }, null, getIndexName());

        pc.getQueryTransformer().createTable(tableDef);
    }

    @Override
    public String getIndexName() {
        return "id";
    }

    /**
     * Get the numeric ID for a particular field name by querying for it or adding a new one.
     * @param fieldName Text field name
     * @return Numeric field ID
     */
    @SneakyThrows
    public long getFieldId(String fieldName)
    {
        // Checked before taking a connection or touching log levels, so cached ids cost no
        // database work.
        Long cacheId = cache.getIfPresent(fieldName);
        if (cacheId != null)
            return cacheId;

        PooledConnection pc = null;

        try {
            // restoreLogging runs in finally, so the level is popped even if getting the
            // connection fails.
            suppressLogging();
            pc = connectionFactory.getDefaultConnection();
            return lookupOrInsertFieldId(pc, fieldName);

        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(pc);
            restoreLogging();
        }
    }

    /**
     * Make sure Connection Pool Health messages are suppressed while doing this transaction.
     */
    private void suppressLogging()
    {
        Thread me = Thread.currentThread();

        // Request threads (named "http...") keep their pool health warnings.
        if (!me.getName().startsWith("http"))
        {
            logSuppressor.pushLevel(Level.OFF);
        }
    }

    private void restoreLogging()
    {
        Thread me = Thread.currentThread();

        // Same check as suppressLogging, so that pushes and pops stay balanced.
        if (!me.getName().startsWith("http"))
        {
            logSuppressor.popLevel();
        }
    }

    /**
     * Create or lookup a custom field ID in the database
     * @param pc Connection
     * @param fieldName Name of field
     * @return Numeric field ID
     */
    @SneakyThrows
    public long lookupOrInsertFieldId(PooledConnection pc, String fieldName) throws SQLException
    {
        // Any load through CustomFieldIdLoader on this thread now uses pc, and so sees its
        // uncommitted work.
        CustomFieldIdLoader.bindConnection(pc);

        try
        {
            // Fast: check to see if the cache has been updated
            Long testId = cache.getIfPresent(fieldName);
            if (testId != null)
                return testId;

            // Slow: didn't see an ID cached, so require a lock.  Check to see if another thread
            // already updated the map and if not, do so.
            lock.lock();

            try
            {
                testId = cache.getIfPresent(fieldName);
                if (testId != null)
                    return testId;

                PreparedStatement ps = null;
                ResultSet rs = null;

                try
                {
                    ps = pc.prepareStatementWithKeys("INSERT INTO [artstatecfid] (fieldname) VALUES(?)", new String[] { "id" });
                    ps.setString(1, fieldName);
                    ps.executeUpdate();

                    rs = ps.getGeneratedKeys();

                    if (rs.next()) {
                        int generatedId = rs.getInt(1);
                        log.debug("dB generated id {} for field {}", generatedId, fieldName);

                        // In manual-commit mode the new row is committed before the lock is
                        // released. This also commits any other work pending on pc.
                        if (!pc.getConnection().getAutoCommit()) {
                            pc.commit();
                        }

                        return generatedId;

                    } else {
                        throw new SQLException("Could not get generated key for artstatecfid insertion");
                    }

                } finally {
                    AppUtil.optionallyCloseResultSetEatExceptions(rs);
                    AppUtil.optionallyCloseStatementEatExceptions(ps);
                }

            } catch (IllegalCacheLoaderStateException e) {
                throw new SQLException("Could not load values from cache", e);
            } finally {
                lock.unlock();
            }

        } finally {
            // Always unbound, or the thread would keep pointing at a connection that may be
            // closed.
            CustomFieldIdLoader.unbindConnection();
        }
    }

    @Override
    public void drop(PooledConnection pc)
    {
        // The cached ids would refer to rows that no longer exist.
        invalidateCache();
        super.drop(pc);
    }
}
