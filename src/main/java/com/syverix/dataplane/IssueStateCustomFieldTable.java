package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One row per issue state, field and value, linking to artstatecfid through field_id and to
 * artstatecfdata through cfdata_id.
 */
public class IssueStateCustomFieldTable extends AbstractTable
{
    private static final Logger log = LoggerFactory.getLogger(IssueStateCustomFieldTable.class);

    public IssueStateCustomFieldTable() {
        super("artstatecf");
    }

    public void createTable(PooledConnection pc)
    {
        TableDefinition tableDef = new TableDefinition(getTableName(),
            new ColumnDefinition[] {
                new ColumnDefinition("id", ColumnType.LONG, IndexType.PRIMARY),
                new ColumnDefinition("issueid", ColumnType.LONG, IndexType.INDEXED),
                new ColumnDefinition("stateid", ColumnType.LONG, IndexType.INDEXED),
                new ColumnDefinition("stateid_delta", ColumnType.LONG),
                new ColumnDefinition("field_id", ColumnType.LONG, IndexType.INDEXED),
                new ColumnDefinition("cfdata_id", ColumnType.LONG)
            }, null, getIndexName());

        tableDef.setCreated(useUnloggedIndex());
        pc.getQueryTransformer().createTable(tableDef);
    }

    @Override
    public String getIndexName() {
        return "id";
    }

    public long nextId(PooledConnection pc) throws SQLException
    {
        return SequenceGenerator.nextSequence(pc, getTableName(), "id");
    }

    /**
     * Rows are queued on the statement and only written when the batch is closed.
     */
    public class BatchStatement
    {
        private PreparedStatement statement;

        public BatchStatement(PreparedStatement ps) {
            statement = ps;
        }

        public PreparedStatement getStatement() {
            return statement;
        }

        /**
         * Clearing the field first makes a second close do nothing, even after a failed one.
         */
        public void close() throws SQLException
        {
            PreparedStatement stmtCopy = statement;
            statement = null;
            if (stmtCopy != null)
            {
                stmtCopy.executeBatch();
                stmtCopy.clearBatch();
                stmtCopy.close();
            }
        }
    }

    public BatchStatement createBatch(PooledConnection pc)
    {
        // Parameter order is stateid before issueid, unlike the table definition.
        // recordCustomFields binds issueState.getId() second and getIssueId() third to match.
        PreparedStatement ps = pc.prepareStatement("INSERT INTO [artstatecf] " +
                "(id, stateid, issueid, stateid_delta, field_id, cfdata_id) VALUES (?, ?, ?, ?, ?, ?)");
        return new BatchStatement(ps);
    }

    public void closeBatch(BatchStatement batch) throws SQLException {
        batch.close();
    }

    /**
     * For the given issue state, insert rows for all of the changed custom field entries.
     * @param pc Connection
     * @param batch Batch object to execute later:  {@link #closeBatch(IssueStateCustomFieldTable.BatchStatement)}
     * @param cfIdTable Mapping table used to convert field names to IDs
     * @param cfDataTable A mapping table containing all custom field data
     * @param issueState State map containing the custom field changelog entries
     * @param useLookupsForInserts Perform lookups to see if we already have values in the database instead of
     * relying only on cached ones
     */
    @SneakyThrows
    public void recordCustomFields(PooledConnection pc,
                                BatchStatement batch,
                                CustomFieldIdTable cfIdTable,
                                CustomFieldDataTable cfDataTable,
                                IssueState issueState,
                                boolean useLookupsForInserts)
    {
        // insertValues runs its own batch before returning, so artstatecfdata rows are written
        // before these link rows, which wait for closeBatch.
        for (String fieldName : issueState.getCustomFieldNames())
        {
            CustomFieldKey[] testValues = issueState.getCustomFieldValues(fieldName);
            Long fieldDelta = issueState.getCustomFieldChangeId(fieldName);

            // A null array is logged and skipped; an empty array writes no rows.
            if (testValues != null)
            {
                List<Long> valueIds = cfDataTable.insertValues(pc, testValues, useLookupsForInserts);
                PreparedStatement ps = batch.getStatement();

                for (long valueId : valueIds)
                {
                    // Insert all custom field change links
                    ps.setLong(1, nextId(pc));
                    ps.setLong(2, issueState.getId());
                    ps.setLong(3, issueState.getIssueId());
                    // A null change id is stored as NULL in stateid_delta.
                    setNullableLong(ps, 4, fieldDelta);
                    // Looked up per value; after the first call the id comes from the cache.
                    ps.setLong(5, cfIdTable.getFieldId(fieldName));
                    ps.setLong(6, valueId);

                    ps.addBatch();
                }
            }
            else {
                log.error("Should not have received null value for custom field " + fieldName +
                    " and issue ID " + issueState.getIssueId() + " and issue state " + issueState.getId());
            }
        }
    }

    /**
     * Remove custom field rows from artstatecf.
     * @param pc Connection
     * @param issueId Issue being changed
     */
    public void deleteByIssueId(PooledConnection pc, Long issueId) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = pc.prepareStatement("DELETE FROM [artstatecf] WHERE issueid=?");
            ps.setLong(1, issueId);
            ps.execute();

        } finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Load all custom fields from a particular IssueState.  The returned fields are sorted sequentially
     * by row ID.
     *
     * @param pc Connection
     * @param issueState State map
     */
    public void loadCustomFields(PooledConnection pc, IssueState issueState) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // On MySQL, keep the planner from using the field_id index.
            ps = pc.prepareStatement("SELECT CF.id, CF.stateid, CF.stateid_delta, CFID.fieldname, CFD.itemvalue, CFD.itemstring" +
                                        " FROM [artstatecf] CF " +
                                            (pc.getDbType() == ArsenaleDbType.MySQL ? "IGNORE INDEX(idx_artstatecf_field_id) " : "") +
                                        "INNER JOIN [artstatecfid] CFID ON CFID.id=CF.field_id " +
                                        "INNER JOIN [artstatecfdata] CFD ON CFD.id=CF.cfdata_id " +
                                        "WHERE CF.stateid=? ORDER BY CF.id");
            ps.setLong(1, issueState.getId());
            rs = ps.executeQuery();

            while (rs.next())
            {
                Long stateDelta = AppUtil.getNullableLong(rs, 3);
                String fieldName = rs.getString(4);
                String fieldValue = rs.getString(5);
                String label = rs.getString(6);

                CustomFieldKey[] values = issueState.getCustomFieldValues(fieldName);
                CustomFieldKey newVal = new CustomFieldKey(fieldValue, label);

                // The first time we add an element to the list, create the list
                if (values == CustomFieldKey.DEFAULTS)
                {
                    // The change id is taken only from a field's first row; stateid_delta on later
                    // rows is ignored. DEFAULTS is compared by reference, so a field counts as
                    // unseen only while it still returns that exact array.
                    if (stateDelta != null)
                        issueState.setCustomFieldChangeId(fieldName, stateDelta);
                    values = new CustomFieldKey[] { newVal };
                }
                // Otherwise, grow the list and add values to it
                else {
                    // Each extra row copies the whole array. For example, 3 rows for one field
                    // build arrays of 1, 2 and 3 elements.
                    CustomFieldKey[] newValues = new CustomFieldKey[values.length + 1];
                    System.arraycopy(values, 0, newValues, 0, values.length);
                    newValues[values.length] = newVal;
                    values = newValues;
                }

                issueState.setCustomFieldValues(fieldName, values);
            }

        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Update deltas on all rows corresponding to a particular issue state that reference the changed field name.
     * @param pc Connection
     * @param cfIdTable Mapping table of field names to IDs
     * @param stateId ID of issue state being changed
     * @param changesSet All changes in the changegroup
     * @param deltaIssueStateId ID of current issue state
     */
    @SneakyThrows
    public void updateDeltaForCustomFields(PooledConnection pc,
                                           CustomFieldIdTable cfIdTable,
                                           long stateId,
                                           Set<ChangeItem> changesSet,
                                           long deltaIssueStateId)
    {
        for (ChangeItem ci : changesSet)
        {
            // Only custom field changes have rows in artstatecf.
            if (ci.getFieldType().equals("custom"))
            {
                PreparedStatement ps = null;

                try
                {
                    // getFieldId uses its own connection, not pc, and inserts the name if it is
                    // not known yet.
                    long cfFieldId = cfIdTable.getFieldId(ci.getFieldName());

                    // Import the latest delta into all custom field rows
                    log.debug("Executing update for delta CFs: UPDATE artstatecf SET stateid_delta=" + deltaIssueStateId +
                        " WHERE stateid=" + stateId + " AND field_id=" + cfFieldId);
                    // Updates every value row of this field in the state, not just one.
                    ps = pc.prepareStatement("UPDATE [artstatecf] SET stateid_delta=? WHERE stateid=? AND field_id=?");
                    ps.setLong(1, deltaIssueStateId);
                    ps.setLong(2, stateId);
                    ps.setLong(3, cfFieldId);
                    ps.execute();

                } finally {
                    AppUtil.optionallyCloseStatementEatExceptions(ps);
                }
            }
        }
    }
}
