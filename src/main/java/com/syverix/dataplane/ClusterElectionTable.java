/*
 * Runs master election among cluster nodes through one database row keyed "master" that holds the
 * master node's name and a heartbeat time. Each electMaster call works under serializable
 * isolation with auto-commit off. It inserts that row when it is absent, or rewrites it when this
 * node already owns it or the owner's heartbeat is over a minute old; otherwise it leaves the row
 * alone and reports the other node. Whenever this node takes over, SequenceGenerator's cache is
 * cleared so sequence numbers are recomputed from their tables.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterElectionTable
    extends AbstractTable
{
    private static final Logger LOG = LoggerFactory.getLogger(ClusterElectionTable.class);
    /**
     * Written into the master row when this node takes or keeps the role, and compared with the
     * stored owner.
     */
    private String nodeName;

    /**
     * Constructor.
     */
    public ClusterElectionTable(String nodeName)
    {
        super("artelection");
        this.nodeName = nodeName;
    }

    /**
     * Make sure that this table exists.
     */
    public void createTable(PooledConnection connection)
    {
        // Four columns: the row key (primary, up to 80 characters), the owning node's name, its
        // last heartbeat, and a version number that the insert sets to 1.
        TableDefinition table = new TableDefinition
            (getTableName(), new ColumnDefinition[]{
                new ColumnDefinition("rkey", ColumnType.STRING, 80, IndexType.PRIMARY),
                new ColumnDefinition("node", ColumnType.STRING, 255),
                new ColumnDefinition("heartbeat", ColumnType.TIMESTAMP),
                new ColumnDefinition("ver", ColumnType.INTEGER),
            });

        connection.getQueryTransformer().ensureTable(table);
    }

    /**
     * Outcome of one election: whether this node is master and which node holds the role; after a
     * failure master is false and masterNode is "*error*".
     */
    public class ElectionResult
    {
        private boolean master;
        private String masterNode;

        public ElectionResult(boolean master, String masterNode)
        {
            this.master = master;
            this.masterNode = masterNode;
        }

        public boolean isMaster()
        {
            return master;
        }

        public String getMasterNode()
        {
            return masterNode;
        }
    }

    /**
     * Perform Master Election for this node.
     */
    public ElectionResult electMaster(PooledConnection connection)
    {
        try
        {
            return electMasterOnce(connection);
        }
        catch (SQLException e)
        {
            // Only errors whose message contains ORA-08177 get a single retry; any other
            // SQLException, or a second failure, yields a non-master result rather than an
            // exception.
            if ((e.getMessage() != null) && (e.getMessage().contains("ORA-08177")))
            {
                // A serialization conflict between sessions; try once more.
                LOG.debug("Got ORA-08177 serialization conflict, so trying again");

                try
                {
                    return electMasterOnce(connection);
                }
                catch (SQLException e2)
                {
                    LOG.error("Got a second error after first ORA-08177 serialization issue", e);
                    return new ElectionResult(false, "*error*");
                }
            }
            else
            {
                LOG.error("Error performing cluster master election", e);
                return new ElectionResult(false, "*error*");
            }
        }
    }

    private ElectionResult electMasterOnce(PooledConnection connection)
        throws SQLException
    {
        Boolean prevAutoCommit = null;
        boolean committed = false;
        Integer savedIsolation = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Serializable isolation makes two nodes that read and then write the master row at
            // the same time conflict, rather than both taking over; the saved level is restored in
            // finally.
            savedIsolation = connection.enterSerializable();

            // Ensure auto-commit is off.
            prevAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            // Query to see who is the current master.
            ps = connection.prepareStatement("SELECT node,heartbeat FROM [" + getTableName() + "] WHERE rkey = ?");
            ps.setString(1, "master");
            rs = ps.executeQuery();

            // No master row yet, so this node claims the role by inserting one; committed stays
            // false on this path, so the finally block commits the insert.
            if (!rs.next())
            {
                rs.close();
                rs = null;
                ps.close();
                ps = null;

                // Since there is no existing row, insert a row to say that this node is the master.
                ps = connection.prepareStatement("INSERT INTO [" + getTableName() + "] (rkey,node,heartbeat,ver) VALUES(?,?,?,?)");
                ps.setString(1, "master");
                ps.setString(2, nodeName);
                ps.setTimestamp(3, new Timestamp(new Date().getTime()));
                ps.setInt(4, 1);
                LOG.warn("Node '" + nodeName + "' is becoming cluster master due to absence of any row in cluster table");

                clearSequenceCache();

                if (ps.executeUpdate() != 1)
                    LOG.error("Could not become cluster master");

                return new ElectionResult(true, nodeName);
            }
            else
            {
                // See if we are the current master, or if there is a new master.
                String currentMasterNode = rs.getString(1);
                Timestamp ts = rs.getTimestamp(2);

                rs.close();
                rs = null;
                ps.close();
                ps = null;

                // Is the existing master's heartbeat out of date. Let's say more than 1 minute.
                Date now = new Date();
                // Expired means more than 60000 ms old: a heartbeat from 90 s ago (90000) has
                // expired, one from exactly 60 s ago has not.
                boolean heartbeatExpired = (now.getTime() - ts.getTime()) > 60000;

                // The same update both refreshes our own heartbeat and takes over from a silent
                // master; only the takeover clears the sequence cache.
                if ((currentMasterNode.equals(nodeName)) || (heartbeatExpired))
                {
                    if (heartbeatExpired)
                    {
                        LOG.warn("FAILOVER: our node '" + nodeName + "' is becoming the cluster master after node '" + currentMasterNode + "' went away");
                        clearSequenceCache();
                    }
                    else
                        LOG.debug("Our node '" + nodeName + "' is still the master and is updating the heartbeat");

                    // Update master node row with our own master node info.
                    ps = connection.prepareStatement("UPDATE [" + getTableName() + "] SET node=?, heartbeat=? WHERE rkey=?");
                    ps.setString(1, nodeName);
                    ps.setTimestamp(2, new Timestamp(now.getTime()));
                    ps.setString(3, "master");
                    if (ps.executeUpdate() != 1)
                        LOG.error("Error assuming cluster master role");
                    ps.close();
                    ps = null;

                    // Setting committed keeps the finally block from committing a second time.
                    connection.commit();
                    committed = true;

                    // Return that we are now the master node.
                    return new ElectionResult(true, nodeName);
                }
                else
                {
                    // Passive path: nothing is written, and the commit in finally ends the read
                    // transaction.
                    Date oldHeartbeat = new Date();
                    oldHeartbeat.setTime(ts.getTime());

                    LOG.debug("Another node '" + currentMasterNode + "' is already the master node (heartbeat=" +
                               oldHeartbeat + "), so we are staying passive");

                    // Return that there is still another node as the master.
                    return new ElectionResult(false, currentMasterNode);
                }
            }
        }
        finally
        {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);

            // Paths that did not commit explicitly, including the insert and the passive read, are
            // committed here before auto-commit and isolation are put back to their saved values.
            if (committed == false)
                AppUtil.commitAndEatExceptions(connection);

            connection.setAutoCommitQuietly(prevAutoCommit); // Restore original state

            connection.restoreIsolation(savedIsolation);
        }
    }

    /**
     * Empties SequenceGenerator's static cache, so the next nextSequence call for each table reads
     * the maximum of its key column again.
     */
    private void clearSequenceCache()
    {
        // If we just become the master because someone else disappeared, we need to re-calculate
        // cached sequences.
        SequenceGenerator.clearCache();
    }
}
