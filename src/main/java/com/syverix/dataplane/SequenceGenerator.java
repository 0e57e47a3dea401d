/*
 * Hands out increasing primary key values per table, seeding each from the table's current maximum
 * key and then counting up in memory; the class-level lock serializes all callers within one JVM.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SequenceGenerator
{
    private static Map<String,Long> cache = new HashMap<String,Long>();

    public synchronized static long nextSequence(PooledConnection connection, String tableName, String pkName)
            throws SQLException
    {
        // Cached by table name alone. Example: a maximum key of 41 returns 42 and caches 43, so
        // the next call returns 43 with no query.
        Long nextValue = cache.get(tableName);

        if (nextValue == null)
            nextValue = calculateNextSequence(connection, tableName, pkName);

        // Atomically get the next value and store the incremented value
        cache.put(tableName, (nextValue + 1));
        return nextValue;
    }

    public synchronized static void clearCache()
    {
        cache.clear();
    }

    private static long calculateNextSequence(PooledConnection connection, String tableName, String pkName)
            throws SQLException
    {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Profiler.startSection("indexer", "calculateNextSequenceForTable");
        try {
            ps = connection.prepareStatement("SELECT max(" + pkName + ") FROM [" + tableName + "]");
            rs = ps.executeQuery();
            // max over an empty table is SQL NULL, which getLong reads as 0, so the first value is
            // 1.
            if (rs.next())
                return (rs.getLong(1) + 1);
            else
                return 0;
        }
        finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("indexer", "calculateNextSequenceForTable");
        }
    }
}
