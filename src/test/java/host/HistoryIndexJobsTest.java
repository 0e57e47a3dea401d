/*
 * An integration test that drives the history index jobs, against a fresh host per test and a
 * fixture of HIJ issues based at 971000. The triggers are the admin buttons and REST routes, host
 * issue events, the scheduler's daily job, host restarts and a direct transaction. Each check then
 * reads the index tables. The jobs run apart from the request, so most checks poll with await
 * until the tables reach the expected state. restart() replaces the host, and the fixture is
 * re-pointed to it so later calls reach the new one.
 */
package host;

import static host.HistoryFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.TransactionRunner;
import com.syverix.dataplane.ValueConsumer;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUtil;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the plug-in's history index, run from the start of the host as their users run them. */
class HistoryIndexJobsTest {
    /**
     * The issues, change groups and custom field rows of this class are BASE plus small offsets.
     */
    private static final long BASE = 971000;
    private HostUnderTest host;
    private HistoryFixture data;

    @BeforeEach
    void start() throws Exception {
        host = HostUnderTest.start();
        data = new HistoryFixture(host, BASE, "HIJ");
        // Issue BASE + 1 gets two change groups, on 5 and 9 January, so a full build gives it
        // three states: creation and one per change group.
        data.issue(BASE + 1, "3", "1", "1", "bob", "2024-01-02 10:00");
        data.change(BASE + 1, BASE + 1, "2024-01-05 10:00", "status", "1", "2");
        data.change(BASE + 2, BASE + 1, "2024-01-09 10:00", "status", "2", "3", "resolution", null, "1");
        // Issue BASE + 2 has no change groups, so it gets only its creation state.
        data.issue(BASE + 2, "1", "2", null, null, "2024-03-02 10:00");
    }

    @AfterEach
    void stop() throws Exception {
        // The fixture cleanup runs first; the finally still closes the host if the cleanup throws.
        try {
            data.cleanUp();
        } finally {
            host.close();
        }
    }

    @Test
    void theFullBuildAskedOnTheAdminRouteIndexesEveryIssue() throws Exception {
        data.buildAll(BASE + 1);

        JsonNode status = data.status();
        assertEquals("ok", status.get("indexerState").getTextValue());
        assertTrue(status.get("canBeIncrementallyStarted").getBooleanValue());
        // 3 = creation + 2 change groups for BASE + 1; 1 state for BASE + 2.
        assertEquals(3, data.states(BASE + 1).size());
        assertEquals(1, data.states(BASE + 2).size());
        // The creation state of BASE + 2 is the one mapped to its creation day, 2 March 2024.
        assertEquals(List.of(data.states(BASE + 2).get(0).get("id")), data.statesOn(BASE + 2, 2024, 3, 2));
        assertEquals(3, data.count("SELECT count(DISTINCT stateid) FROM artstatemap WHERE issueid = ?", BASE + 1));
        // One processed row for each of the two change groups of BASE + 1.
        assertEquals(2, data.count("SELECT count(*) FROM artstateprocessed WHERE issueid = ?", BASE + 1));
        assertEquals(1L, data.rows("SELECT longval FROM artstateproperty WHERE propkey = 'indexerStatus'").get(0).get("longval"));
        // The date table reaches exactly five years past today.
        assertEquals(1, data.count("SELECT count(*) FROM artdate WHERE fulldate = CURRENT_DATE + INTERVAL '5 years' AND id > 0"));
    }

    @Test
    void theStartUpChecksTheSchemaAndUpgradesAnOldOne() throws Exception {
        data.buildAll(BASE + 1);
        // Restarting over an index in the current schema keeps the state "ok".
        restart();
        assertEquals("ok", data.indexerState());

        // a v5 schema: the start-up upgrades it and rebuilds the whole index
        host.sql("UPDATE artstateproperty SET longval = 5 WHERE propkey = 'version'", "DELETE FROM artstate WHERE issueid = " + (BASE + 2));
        restart();
        await(() -> data.tableExists("artstate") && data.states(BASE + 2).size() == 1 && "ok".equals(data.indexerState()));
        assertEquals(7L, data.rows("SELECT longval FROM artstateproperty WHERE propkey = 'version'").get(0).get("longval"));

        // a v6 schema: only the date table is upgraded, the history stays as it is
        host.sql("UPDATE artstateproperty SET longval = 6 WHERE propkey = 'version'", "DELETE FROM artstate WHERE issueid = " + (BASE + 2));
        restart();
        // Waits only for the version to reach 7 and the state to be "ok", because after this
        // upgrade the deleted states of BASE + 2 must stay missing.
        await(() -> data.rows("SELECT longval FROM artstateproperty WHERE propkey = 'version'").get(0).get("longval").equals(7L)
                && "ok".equals(data.indexerState()));
        assertTrue(data.states(BASE + 2).isEmpty());

        // no index tables at all: no index to report on, and nothing to build incrementally
        data.press("deleteIndexButton");
        await(() -> !data.tableExists("artstate"));
        restart();
        JsonNode status = data.status();
        assertEquals("error", status.get("indexerState").getTextValue());
        assertTrue(status.get("canBeStarted").getBooleanValue());
        assertFalse(status.get("canBeIncrementallyStarted").getBooleanValue());
    }

    @Test
    void theIncrementalBuildIndexesOnlyTheIssuesWithoutHistory() throws Exception {
        data.buildAll(BASE + 1);
        // A state of BASE + 1 from the full build. The same id after the incremental run shows
        // that BASE + 1 was not reindexed.
        Object oldState = data.states(BASE + 1).get(0).get("id");
        // Created after the build, so it is the only issue without history.
        data.issue(BASE + 3, "2", "1", null, "ann", "2025-06-01 09:00");

        data.press("startIncrementalIndexerButton");
        await(() -> data.states(BASE + 3).size() == 1 && "ok".equals(data.indexerState()));
        assertEquals(oldState, data.states(BASE + 1).get(0).get("id"));
        assertEquals(List.of(data.states(BASE + 3).get(0).get("id")), data.statesOn(BASE + 3, 2025, 6, 1));
    }

    @Test
    void issueEventsFiredByTheHostUpdateTheIssuesHistory() throws Exception {
        data.buildAll(BASE + 1);

        data.issue(BASE + 3, "1", "2", null, "ann", "2025-06-01 09:00");
        // The "created" event alone gives the new issue its one state.
        fire(BASE + 3, "created");
        await(() -> data.states(BASE + 3).size() == 1);

        host.sql("UPDATE jiraissue SET issuestatus = '2', priority = '1' WHERE id = " + (BASE + 2));
        // Change group BASE + 3, dated today, matches the row update above: status 1 to 2 and
        // priority 2 to 1.
        data.change(BASE + 3, BASE + 2, LocalDate.now() + " 00:00:01", "status", "1", "2", "priority", "2", "1");
        fire(BASE + 2, "updated");
        await(() -> data.states(BASE + 2).size() == 2);
        Map<String, Object> current = data.states(BASE + 2).get(0);
        // The first state has the values of today's change, status 2 and priority 1, read back as
        // longs.
        assertEquals(2L, current.get("status"));
        assertEquals(1L, current.get("priority"));
        LocalDate today = LocalDate.now();
        assertEquals(List.of(current.get("id")), data.statesOn(BASE + 2, today.getYear(), today.getMonthValue(), today.getDayOfMonth()));
        // The event's change group is recorded as processed.
        assertEquals(1, data.count("SELECT count(*) FROM artstateprocessed WHERE changegroupid = ?", BASE + 3));

        // Removes the change items of groups BASE + 1 and BASE + 2, which belong to issue BASE +
        // 1, then its change groups and the issue itself, before the "deleted" event.
        host.sql("DELETE FROM changeitem WHERE groupid IN (" + (BASE + 1) + ", " + (BASE + 2) + ")",
                "DELETE FROM changegroup WHERE issueid = " + (BASE + 1), "DELETE FROM jiraissue WHERE id = " + (BASE + 1));
        fire(BASE + 1, "deleted");
        await(() -> data.states(BASE + 1).isEmpty());
        assertEquals(0, data.count("SELECT count(*) FROM artstatemap WHERE issueid = ?", BASE + 1));
        assertEquals(0, data.count("SELECT count(*) FROM artstateprocessed WHERE issueid = ?", BASE + 1));
    }

    @Test
    void theDailyJobOfTheSchedulerExtendsTheHistoryAndDateTables() throws Exception {
        data.buildAll(BASE + 1);
        LocalDate today = LocalDate.now();
        // a day has passed since the index was last extended
        host.sql("UPDATE artstateproperty SET tsval = tsval - INTERVAL '1 day' WHERE propkey = 'lastProcessed'",
                "DELETE FROM artstatemap WHERE year = " + today.getYear() + " AND month = " + today.getMonthValue() + " AND day = "
                        + today.getDayOfMonth() + " AND issueid BETWEEN " + BASE + " AND " + (BASE + 999),
                "DELETE FROM artdate WHERE fulldate > CURRENT_DATE + INTERVAL '4 years'");

        ((HostPluginScheduler) host.handle().getContext().getBean(PluginScheduler.class)).runNow("arsenaleDateTableJob");
        // Over 300 dates past four years means the date table was extended by most of a year
        // again.
        await(() -> data.statesOn(BASE + 1, today.getYear(), today.getMonthValue(), today.getDayOfMonth()).size() == 1
                && data.count("SELECT count(*) FROM artdate WHERE fulldate > CURRENT_DATE + INTERVAL '4 years'") > 300
                && "ok".equals(data.indexerState()));
        assertEquals(List.of(data.states(BASE + 1).get(0).get("id")),
                data.statesOn(BASE + 1, today.getYear(), today.getMonthValue(), today.getDayOfMonth()));
        // The job moved lastProcessed to today or later.
        assertEquals(1, data.count("SELECT count(*) FROM artstateproperty WHERE propkey = 'lastProcessed' AND tsval >= CURRENT_DATE"));
    }

    @Test
    void aFailedTransactionIsRolledBackAndItsErrorReachesTheCaller() throws Exception {
        // The connection is closed in the finally whatever the outcome.
        PooledConnection connection = host.handle().getContext().getBean(ArsenaleConnectionFactory.class).getDefaultConnection();
        try {
            // The update succeeds and the query on a missing table fails, so runInTransaction must
            // throw the SQLException and undo the update. @SneakyThrows lets the checked exception
            // out of accept.
            assertThrows(SQLException.class, () -> TransactionRunner.runInTransaction(connection.getConnection(), null, new ValueConsumer<Object>() {
                @Override
                @SneakyThrows
                public void accept(Object unused) {
                    connection.getConnection().createStatement().execute("UPDATE jiraissue SET summary = 'Lost' WHERE id = " + (BASE + 1));
                    connection.getConnection().createStatement().execute("SELECT * FROM no_such_table");
                }
            }));
        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
        }
        // No summary 'Lost' is left, so the update was rolled back.
        assertEquals(0, data.count("SELECT count(*) FROM jiraissue WHERE summary = 'Lost'"));
    }

    @Test
    void aStoppedBuildAndDeletedIndexesLeaveNoIndexTables() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        // The start request runs on another thread, so the stop request can be sent while the
        // build is still going; get() waits for the start request to return.
        Future<JsonNode> started = other.submit(() -> data.press("startIndexerButton"));
        Thread.sleep(200);
        data.press("stopIndexerButton");
        started.get();
        other.shutdown();
        // A stopped build removes the tables it made and leaves the state "error", from which a
        // full build can be started again.
        await(() -> !data.tableExists("artstate") && !data.tableExists("artdate") && "error".equals(data.indexerState()));
        assertTrue(data.status().get("canBeStarted").getBooleanValue());

        data.buildAll(BASE + 1);
        // Deleting a built index also drops the map and hash tables, so no incremental build is
        // offered.
        data.press("deleteIndexButton");
        await(() -> !data.tableExists("artstatemap") && !data.tableExists("artdate") && !data.tableExists("arthash"));
        assertFalse(data.status().get("canBeIncrementallyStarted").getBooleanValue());
    }

    @Test
    void theDateTableIsRebuiltOnRequest() throws Exception {
        data.buildAll(BASE + 1);
        // The row count before the deletion, which the rebuild must restore.
        long days = data.count("SELECT count(*) FROM artdate");
        host.sql("DELETE FROM artdate WHERE year < 2000");

        assertEquals(200, host.get(HistoryFixture.ADMIN_REST + "/rebuildDateTable", HostUnderTest.ADMIN).statusCode());
        await(() -> data.tableExists("artdate") && data.count("SELECT count(*) FROM artdate") == days);
        // A particular row that must be present again after the rebuild.
        assertEquals(1, data.count("SELECT count(*) FROM artdate WHERE id = 19800101"));
    }

    @Test
    void theHistoryOfACustomFieldIsTrackedThroughItsType() throws Exception {
        // A select field with options Red (BASE + 1) and Blue (BASE + 2). The issue's current
        // value is the option id of Blue, stored as a string.
        data.update("INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES (?, 'com.atlassian.jira.plugin.system.customfieldtypes:select', ?)",
                BASE + 1, "HIJ Team " + BASE);
        data.update("INSERT INTO customfieldoption (id, customfield, sequence, customvalue) VALUES (?, ?, 1, 'Red'), (?, ?, 2, 'Blue')",
                BASE + 1, BASE + 1, BASE + 2, BASE + 1);
        data.update("INSERT INTO customfieldvalue (id, issue, customfield, stringvalue) VALUES (?, ?, ?, ?)",
                BASE + 1, BASE + 1, BASE + 1, String.valueOf(BASE + 2));
        // Added to change group BASE + 1, dated 5 January, as a change from Red to Blue.
        data.customChange(BASE + 1, "custom", "HIJ Team " + BASE, String.valueOf(BASE + 1), "Red", String.valueOf(BASE + 2), "Blue");

        data.buildAll(BASE + 1);
        List<Map<String, Object>> values = data.rows("SELECT s.timeenterstate, d.itemvalue, d.itemstring FROM artstatecf c"
                + " JOIN artstate s ON s.id = c.stateid JOIN artstatecfid f ON f.id = c.field_id JOIN artstatecfdata d ON d.id = c.cfdata_id"
                + " WHERE c.issueid = ? AND f.fieldname = ? ORDER BY s.timeenterstate", BASE + 1, "HIJ Team " + BASE);
        // Creation shows Red; the 5 January and 9 January states show Blue.
        assertEquals(List.of("Red", "Blue", "Blue"), values.stream().map(v -> v.get("itemstring")).collect(Collectors.toList()));
        // The stored value is the option id, and the string is its label.
        assertEquals(String.valueOf(BASE + 2), values.get(2).get("itemvalue"));

        // the field changed back today: the event's change group adds a state with the field's new value
        host.sql("UPDATE customfieldvalue SET stringvalue = '" + (BASE + 1) + "' WHERE id = " + (BASE + 1));
        // Change group BASE + 3 is dated today and given only the custom field change from Blue
        // back to Red.
        data.change(BASE + 3, BASE + 1, LocalDate.now() + " 00:00:01");
        data.customChange(BASE + 3, "custom", "HIJ Team " + BASE, String.valueOf(BASE + 2), "Blue", String.valueOf(BASE + 1), "Red");
        fire(BASE + 1, "updated");
        // The three states of the build plus the one added by the event.
        await(() -> data.states(BASE + 1).size() == 4);
        assertEquals(List.of("Red"), data.rows("SELECT d.itemstring FROM artstatecf c JOIN artstatecfdata d ON d.id = c.cfdata_id"
                + " WHERE c.stateid = ?", data.states(BASE + 1).get(0).get("id")).stream().map(v -> v.get("itemstring")).collect(Collectors.toList()));
    }

    private void fire(long issueId, String type) throws Exception {
        // Posts the event to the host's issue-event route as ADMIN and requires 200.
        assertEquals(200, host.send("POST", "/host/issue-event?issueId=" + issueId + "&type=" + type, HostUnderTest.ADMIN, null).statusCode());
    }

    private void restart() throws Exception {
        host.close();
        host = HostUnderTest.start();
        // Re-points the fixture at the new host, so later fixture calls go to it.
        data.on(host);
    }
}
