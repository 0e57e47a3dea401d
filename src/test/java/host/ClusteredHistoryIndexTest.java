/*
 * Starts the host as one node of a cluster and checks that the node wins the master election, that
 * index builds and issue updates run through the cluster tables, and that report temporary tables
 * are numbered from a row-id block the node claims. The clustered flag is set only while the host
 * starts. The fixture seeds one issue with one status change. Teardown removes the fixture rows
 * before the host closes.
 */
package host;

import static host.HistoryFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.cluster.ClusterManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.util.AppUtil;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The history index on a host started with jira.clustered=true: one node of a cluster. */
class ClusteredHistoryIndexTest {
    private static final long BASE = 973000;
    private HostUnderTest host;
    private HistoryFixture data;

    @BeforeEach
    void start() throws Exception {
        // The flag is cleared in the finally block, so it is removed even when start throws, and
        // later tests start unclustered.
        System.setProperty("jira.clustered", "true");
        try {
            host = HostUnderTest.start();
        } finally {
            System.clearProperty("jira.clustered");
        }
        data = new HistoryFixture(host, BASE, "HIC");
        data.issue(BASE + 1, "2", "1", null, "ann", "2024-05-02 10:00");
        data.change(BASE + 1, BASE + 1, "2024-05-03 10:00", "status", "1", "2");
    }

    @AfterEach
    void stop() throws Exception {
        try {
            data.cleanUp();
        } finally {
            host.close();
        }
    }

    @Test
    void theNodeIsElectedRunsTheIndexThroughTheClusterTablesAndTakesARidBlock() throws Exception {
        String node = host.handle().getContext().getBean(ClusterManager.class).getNodeId();
        ElectionManager election = host.handle().getContext().getBean(ElectionManager.class);
        // The election row is checked only after this wait, because the node becomes master after
        // start returns.
        await(election::isMaster);
        assertEquals(List.of(Map.of("node", node)), data.rows("SELECT node FROM artelection WHERE rkey = 'master'"));

        // the build is asked on the node and taken from the indexer event table by the master's pull task
        data.buildAll(BASE + 1);
        // The issue should have two states, one for its creation and one for the status change
        // seeded in setup.
        assertEquals(2, data.states(BASE + 1).size());
        // An empty event table shows that the master's pull task took the build request off it.
        assertEquals(0, data.count("SELECT count(*) FROM artidxevent"));
        assertTrue(data.rows("SELECT value FROM artcluster WHERE rkey LIKE '%IndexerManager.stateAndMessages%'").toString().contains("READY"));

        host.sql("UPDATE jiraissue SET issuestatus = '3' WHERE id = " + (BASE + 1));
        data.change(BASE + 2, BASE + 1, LocalDate.now() + " 00:00:01", "status", "2", "3");
        assertEquals(200, host.send("POST", "/host/issue-event?issueId=" + (BASE + 1) + "&type=updated", HostUnderTest.ADMIN, null).statusCode());
        // The update event is handled after the POST returns, so this polls until the third state
        // appears rather than asserting at once.
        await(() -> data.states(BASE + 1).size() == 3);
        // The first state in the list is expected to carry the new status, 3.
        assertEquals(3L, data.states(BASE + 1).get(0).get("status"));
        // The history event table must be drained once the update is handled.
        assertEquals(0, data.count("SELECT count(*) FROM arthistevent"));

        // the temporary tables of reports are numbered from a block of row ids the node took in artrid
        PooledConnection connection = host.handle().getContext().getBean(ArsenaleConnectionFactory.class).getDefaultConnection();
        int first;
        int second;
        try {
            TempTableManager tempTables = host.handle().getContext().getBean(TempTableManager.class);
            first = tempTables.getNewRid(connection);
            second = tempTables.getNewRid(connection);
        } finally {
            // The connection is closed in the finally block, so it is released even when a rid
            // call throws.
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
        }
        List<Map<String, Object>> blocks = data.rows("SELECT ridblock FROM artrid WHERE nodename = ?", node);
        assertEquals(1, blocks.size());
        // The cast makes the expected value a Long, so it equals the boxed column value. The block
        // number is the rid divided by 100000: for example, rid 700123 lies in block 7.
        assertEquals(blocks.get(0).get("ridblock"), (long) first / 100000);
        // Consecutive calls take consecutive rids from the same claimed block.
        assertEquals(first + 1, second);
    }
}
