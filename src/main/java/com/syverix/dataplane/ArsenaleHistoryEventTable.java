/*
 * Maps history events to rows of the "arthistevent" table and back. createTable declares the
 * table's columns and asks the connection's query transformer to make sure the table exists. The
 * column list from getColumnNames, the parameter positions in bindRow and the offsets in
 * fromResultSet must all follow the same order: eventtype, issueid, changelogid, changelogcreated,
 * eventcreateddate. The generic bindRow and readRow overrides narrow ReportBase to HistoryEvent so
 * that the base class can write and read rows without knowing the event type.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.HistoryEventType;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArsenaleHistoryEventTable
    extends AbstractHistoryEventLog
{
    private static final Logger LOG = LoggerFactory.getLogger(ArsenaleHistoryEventTable.class);

    /**
     * Constructor.
     */
    public ArsenaleHistoryEventTable()
    {
        super("arthistevent");
    }

    /**
     * Make sure that this table exists.
     */
    public void createTable(PooledConnection connection)
    {
        // The id column is a SEQUENCE primary key, so it is left out of getColumnNames and never
        // bound.
        TableDefinition table = new TableDefinition
            (getTableName(), new ColumnDefinition[]{
                new ColumnDefinition("id", ColumnType.SEQUENCE, IndexType.PRIMARY),
                new ColumnDefinition("eventtype", ColumnType.INTEGER),
                new ColumnDefinition("issueid", ColumnType.LONG),
                new ColumnDefinition("changelogid", ColumnType.LONG),
                new ColumnDefinition("changelogcreated", ColumnType.TIMESTAMP),
                new ColumnDefinition("eventcreateddate", ColumnType.TIMESTAMP),
            });

        connection.getQueryTransformer().ensureTable(table);
    }

    @Override
    protected String getColumnNames()
    {
        // The order here fixes the parameter positions 1 to 5 in bindRow and the read offsets +1
        // to +5 in fromResultSet.
        return "eventtype,issueid,changelogid,changelogcreated,eventcreateddate ";
    }

    protected void bindRow(PreparedStatement ps, HistoryEvent event)
        throws SQLException
    {
        ps.setInt(1, event.getType().getValue());
        setNullableLong(ps, 2, event.getIssueId());
        setNullableLong(ps, 3, event.getChangelogId());
        setNullableTimestamp(ps, 4, event.getCreated());
        // getOccurredAt must not be null, since its getTime() is called here to build the
        // Timestamp.
        setNullableTimestamp(ps, 5, new Timestamp(event.getOccurredAt().getTime()));
    }

    protected HistoryEvent fromResultSet(ResultSet rs, int cellOffset)
        throws SQLException
    {
        // cellOffset is the position just before this table's first column in the result set: with
        // offset 0 it reads columns 1 to 5, and with offset 3 it reads 4 to 8. A SQL NULL in
        // issueid or changelogid comes back as 0, because getLong returns 0 for NULL.
        return new HistoryEvent(HistoryEventType.fromValue(rs.getInt(cellOffset+1)),
                                rs.getLong(cellOffset+2), // issue id
                                rs.getLong(cellOffset+3), // changelog id
                                rs.getTimestamp(cellOffset+4), // changelog created
                                rs.getTimestamp(cellOffset+5)); // when event occurred
    }

    @Override
    protected void bindRow(PreparedStatement ps, ReportBase object)
        throws SQLException
    {
        // Any ReportBase that is not a HistoryEvent fails here with a ClassCastException.
        bindRow(ps, (HistoryEvent)object);
    }

    @Override
    protected ReportBase readRow(ResultSet rs, int cellOffset)
        throws SQLException
    {
        return fromResultSet(rs, cellOffset);
    }
}
