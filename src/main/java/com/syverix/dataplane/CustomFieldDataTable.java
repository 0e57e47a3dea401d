/*
 * Stores each distinct custom field value once in artstatecfdata, keyed by a uuid computed from
 * its CustomFieldKey, and returns that row's numeric id. insertValues prepares one lookup and one
 * insert statement, passes each key through insertValue, and then writes all queued inserts in a
 * single batch. A static map from uuid to id is shared by every instance and thread, so a value
 * seen before needs no query. The map is cleared by createTable and when a batch fails. New ids
 * come from SequenceGenerator before the row is written, so a returned id only has a row once the
 * batch succeeds.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Store unique values in the custom field lookup table
 */
public class CustomFieldDataTable extends AbstractTable
{
    private static final Logger log = LoggerFactory.getLogger(CustomFieldDataTable.class);

    // Remember IDs of these entries so we don't need a lookup
    private static final Map<String, Long> idCache = new ConcurrentHashMap<>();

    public CustomFieldDataTable() {
        super("artstatecfdata");
    }

    @Override
    public String getIndexName() {
        return "id";
    }

    public long nextId(PooledConnection pc) throws SQLException
    {
        return SequenceGenerator.nextSequence(pc, getTableName(), "id");
    }

    public void createTable(PooledConnection pc)
    {
        // A freshly created table holds none of the cached rows, so the cache is emptied before
        // the table is built.
        clearCache();

        TableDefinition tableDef = new TableDefinition(getTableName(),
            new ColumnDefinition[] {
                new ColumnDefinition("id", ColumnType.LONG, IndexType.PRIMARY),
                new ColumnDefinition("uuid", ColumnType.STRING, 36, IndexType.INDEXED),
                new ColumnDefinition("itemvalue", ColumnType.LONGTEXT),
                new ColumnDefinition("itemstring", ColumnType.LONGTEXT),
                new ColumnDefinition("itemnumeric", ColumnType.DOUBLE)
            }, null, getIndexName());

        tableDef.setCreated(useUnloggedIndex());
        pc.getQueryTransformer().createTable(tableDef);
    }

    public static void clearCache()
    {
        idCache.clear();
    }

    /**
     * Returns one id per key, in input order, and -1 for a key whose lookup or insert threw
     * SQLException. A key repeated in the array hits the cache after its first use, so only one
     * row is queued for it. If preparing a statement fails, the error is logged and the returned
     * list may be empty.
     */
    public List<Long> insertValues(PooledConnection pc, CustomFieldKey[] valueList, boolean useLookupsToFindExistingValues)
    {
        List<Long> ids = new ArrayList<Long>(valueList.length);

        PreparedStatement findPs = null;
        PreparedStatement insertPs = null;

        try {
            findPs = pc.prepareStatement("SELECT id FROM [artstatecfdata] WHERE uuid = ?");
            insertPs = pc.prepareStatement("INSERT INTO [artstatecfdata] " +
                                                        "(id, uuid, itemvalue, itemstring, itemnumeric) " +
                                                        "VALUES(?, ?, ?, ?, ?)");

            for (CustomFieldKey value : valueList) {
                ids.add(insertValue(pc, value, findPs, insertPs, useLookupsToFindExistingValues));
            }

        } catch (Exception e) {
            // prepareStatement may throw SQLException without declaring it
            if (!(e instanceof SQLException)) {
                // Unchecked exceptions propagate, but only after the finally block has still
                // flushed the batch and closed both statements.
                throw e;
            }
            log.error("Error creating prepared statements", e);

        } finally {

            try {
                if (insertPs != null) {
                    // insertValue only queues rows; they reach the database here, including when
                    // the loop stopped early.
                    insertPs.executeBatch();
                    insertPs.clearBatch();
                }

            } catch (SQLException e) {
                // Ids already placed in the returned list are still returned, even though their
                // rows may be missing.
                log.error("Could not insert batch", e);
                // IDs from this batch may not exist, so forget cached ones
                clearCache();
            }

            AppUtil.optionallyCloseStatementEatExceptions(insertPs);
            AppUtil.optionallyCloseStatementEatExceptions(findPs);
        }

        return ids;
    }

    /**
     * Resolves a key in three steps: the cache, then an optional database lookup, then a new
     * sequence id with a queued insert.
     */
    private long insertValue(PooledConnection pc, CustomFieldKey key,
                            PreparedStatement findPs, PreparedStatement insertPs,
                            boolean useLookupsToFindExistingValues)
    {
        String uuid = key.computeUuid();

        // Try to save a DB lookup by remembering IDs here.  These are insert-only
        // so they should be valid.
        Long existingId = idCache.get(uuid);
        if (existingId != null) {
            return existingId;
        }

        ResultSet rs = null;
        try
        {
            // Try a lookup
            if (useLookupsToFindExistingValues)
            {
                // With lookups disabled only the cache is consulted, so a uuid that is absent from
                // the cache gets a new row even if the table already has one.
                findPs.setString(1, uuid);
                rs = findPs.executeQuery();

                if (rs.next()) {
                    long id = rs.getLong(1);
                    // Cache this result in case we need it again!
                    idCache.put(uuid, id);

                    return id;
                }

                // Closed before the insert path, and nulled so the finally block does not close it
                // a second time.
                rs.close();
                rs = null;
            }

            // Not already present, so insert a new row
            long newId = nextId(pc);

            // The id is taken from the sequence up front because the row is only batched, so no
            // generated key can be read back.
            insertPs.setLong(1, newId);
            insertPs.setString(2, uuid);
            // The owner goes into itemvalue and the label into itemstring.
            String realValue = key.getOwner();
            insertPs.setString(3, realValue);
            insertPs.setString(4, key.getLabel());

            Double realNumeric = null;
            // Only values whose first character is a digit are parsed. "42.5" gives 42.5, while "3
            // apples" fails to parse and stays NULL. "-7" also stays NULL, because it starts with
            // '-'.
            if (realValue != null && realValue.length() > 0 && Character.isDigit(realValue.charAt(0)))
            {
                // Values that merely start with a digit may still not be numbers
                try {
                    realNumeric = Double.parseDouble(realValue);
                } catch (NumberFormatException ignored) {

                }

            }

            if (realNumeric == null) {
                insertPs.setNull(5, Types.DOUBLE);
            } else {
                insertPs.setDouble(5, realNumeric);
            }

            // The row is queued, not written, yet its id is cached at once so that later copies in
            // the same call reuse it.
            insertPs.addBatch();

            // Remember this value so we can save a trip in the future
            idCache.put(uuid, newId);
            return newId;

        } catch (SQLException e) {
            log.error("Error inserting custom field value", e);
            // -1 stands in the returned list for a value that could not be resolved.
            return -1;

        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
        }
    }
}
