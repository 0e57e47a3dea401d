/*
 * Maps indexer events to rows of the "artidxevent" table and back: an event type plus a success
 * flag stored as an integer. createTable makes sure the table exists through the query
 * transformer. The generic bindRow and readRow overrides cast to and from IndexerEvent. Both of
 * them go through the typed bindRow and fromResultSet, which follow the order given in
 * getColumnNames.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.IndexerEventType;
import com.syverix.dataplane.indexer.tables.ColumnType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArsenaleIndexerEventTable
    extends AbstractHistoryEventLog
{
    private static final Logger LOG = LoggerFactory.getLogger(ArsenaleIndexerEventTable.class);

    /**
     * Constructor.
     */
    public ArsenaleIndexerEventTable()
    {
        super("artidxevent");
    }

    /**
     * Make sure that this table exists.
     */
    public void createTable(PooledConnection connection)
    {
        TableDefinition table = new TableDefinition
            (getTableName(), new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnType.SEQUENCE, IndexType.PRIMARY),
                new ColumnDefinition("eventtype", ColumnType.INTEGER),
                new ColumnDefinition("success", ColumnType.INTEGER), // 1 if success, 0 if failed
            });

        connection.getQueryTransformer().ensureTable(table);
    }

    @Override
    protected String getColumnNames()
    {
        // The id SEQUENCE column is omitted, so eventtype binds to parameter 1 and success to
        // parameter 2.
        return "eventtype,success";
    }

    protected IndexerEvent fromResultSet(ResultSet rs, int cellOffset)
        throws SQLException
    {
        // Any nonzero success value reads back as true, so 1 and also 2 give true, and only 0
        // gives false.
        return new IndexerEvent(IndexerEventType.fromValue(rs.getInt(cellOffset+1)),
                                (rs.getInt(cellOffset+2) != 0));
    }

    protected void bindRow(PreparedStatement ps, IndexerEvent event)
        throws SQLException
    {
        ps.setInt(1, event.getType().getValue());
        // The event's isEnabled flag is written into the success column as 1 or 0.
        ps.setInt(2, (event.isEnabled() ? 1 : 0));
    }

    @Override
    protected void bindRow(PreparedStatement ps, ReportBase object)
        throws SQLException
    {
        bindRow(ps, (IndexerEvent)object);
    }

    @Override
    protected ReportBase readRow(ResultSet rs, int cellOffset)
        throws SQLException
    {
        return fromResultSet(rs, cellOffset);
    }
}
