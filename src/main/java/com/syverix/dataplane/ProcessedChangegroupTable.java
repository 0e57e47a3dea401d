/*
 * Records which changegroups have been processed for each issue in artstateprocessed, where
 * changegroupid is the primary key and issueid is indexed. recordProcessed queues one row per
 * changegroup id and writes them in one batch. deleteByIssue removes every row for an issue.
 * Errors while batching are logged rather than thrown, so callers are not told that ids went
 * unrecorded.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle a unique ID-value table for processed changegroups per issue
 */
public class ProcessedChangegroupTable extends AbstractTable
{
    private static final Logger log = LoggerFactory.getLogger(ProcessedChangegroupTable.class);

    public ProcessedChangegroupTable() {
        super("artstateprocessed");
    }

    public void createTable(PooledConnection pc)
    {
        TableDefinition tableDef = new TableDefinition(getTableName(),
            new ColumnDefinition[] {
                new ColumnDefinition("issueid", ColumnType.LONG, IndexType.INDEXED),
                new ColumnDefinition("changegroupid", ColumnType.LONG, IndexType.PRIMARY)
            });

        tableDef.setCreated(useUnloggedIndex());
        pc.getQueryTransformer().createTable(tableDef);
    }

    /**
     * SneakyThrows lets SQLExceptions from prepareStatement and close escape without being
     * declared.
     */
    @SneakyThrows
    public void recordProcessed(PooledConnection pc, Long issueId, Collection<Long> ids)
    {
        PreparedStatement ps = pc.prepareStatement("INSERT INTO [artstateprocessed] (issueid, changegroupid) VALUES(?, ?)");
        // Holds the id being bound when a failure happens, so the warning can name it; it stays -1
        // if ids is empty.
        long lastGood = -1;

        try
        {
            for (Long id : ids)
            {
                // Set before binding so that a failure in setLong or addBatch reports this id.
                lastGood = id;
                ps.setLong(1, issueId);
                ps.setLong(2, id);
                ps.addBatch();
            }
        }
        catch (SQLException e) {
            log.warn("Exception writing changegroup " + lastGood + " for issue " + issueId + ": " + e);
        }
        finally
        {
            try {
                // Runs whatever was queued, even after a failure in the loop, so earlier ids are
                // still written. A changegroupid that is already stored breaks the primary key,
                // and the resulting batch failure is only logged.
                ps.executeBatch();
                ps.clearBatch();

            } catch (SQLException e) {
                log.error("Error executing batch of changegroup updates", e);
            }

            // Sits outside the inner try, so a failure to close escapes through SneakyThrows.
            ps.close();
        }
    }

    /**
     * Delete all table rows for a particular issue ID.
     * @param pc Connection
     * @param issueId ID of issue to delete rows for
     * @throws SQLException on DB error
     */
    @SneakyThrows
    public void deleteByIssue(PooledConnection pc, long issueId)
    {
        PreparedStatement ps = null;
        try
        {
            log.debug("Clearing past changelog history for issue " + issueId);

            ps = pc.prepareStatement("DELETE FROM [artstateprocessed] WHERE issueid=?");
            ps.setLong(1, issueId);

            // Any row count above zero is only logged at debug level and is not returned.
            int updateCount = ps.executeUpdate();
            if (updateCount > 0) {
                log.debug("...we fixed " + updateCount + " rows that should not have been there!");
            }

        } finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }
}
