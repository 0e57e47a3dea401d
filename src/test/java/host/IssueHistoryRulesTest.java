/*
 * Checks how a full build turns one issue's current row and four change groups into states,
 * covering their values, entry and exit times, delta links and day map. Other tests add a change
 * group dated yesterday, issues created or deleted after the build and reported through host
 * events, and an issue whose status is not a number. Each test gets a fresh host and fixture, and
 * teardown closes the host even if cleaning fails.
 */
package host;

import static host.HistoryFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the history index rests on: each issue's states walked back from its current row through its change groups. */
class IssueHistoryRulesTest {
    /**
     * Ids 972000 to 972999, apart from the range the jobs test uses.
     */
    private static final long BASE = 972000;
    private static final long ISSUE = BASE + 1;
    private HostUnderTest host;
    private HistoryFixture data;

    @BeforeEach
    void start() throws Exception {
        host = HostUnderTest.start();
        data = new HistoryFixture(host, BASE, "HIR");
        // now: Done (3), priority 1, resolved (1), assigned to carl
        data.issue(ISSUE, "3", "1", "1", "carl", "2024-01-30 10:00");
        // Walking back from carl, priority 1, resolution 1, status 3: undoing 02-03 17:00 gives
        // bob, status 2 and no resolution; undoing 02-03 09:00 gives status 1; undoing 02-01 gives
        // ann and priority 2.
        data.change(BASE + 1, ISSUE, "2024-02-01 09:00", "assignee", "ann", "bob", "priority", "2", "1");
        data.change(BASE + 2, ISSUE, "2024-02-03 09:00", "status", "1", "2");
        data.change(BASE + 3, ISSUE, "2024-02-03 17:00", "status", "2", "3", "resolution", null, "1", "assignee", "bob", "carl");
        // A summary change makes no new state, but its group still counts as processed.
        data.change(BASE + 4, ISSUE, "2024-02-10 12:00", "summary", "Old", "New");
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
    void walkingTheChangeGroupsBackGivesEachStateItsValuesTimesAndDeltas() throws Exception {
        data.buildAll(ISSUE);

        List<Map<String, Object>> states = data.states(ISSUE);
        assertEquals(4, states.size(), "the summary change is not a state");
        Map<String, Object> s3 = states.get(0);
        Map<String, Object> s2 = states.get(1);
        Map<String, Object> s1 = states.get(2);
        Map<String, Object> s0 = states.get(3);
        // A missing resolution is stored as -1, and the newest state has no exit time.
        assertState(s3, "carl", 1, 1, 3, "2024-02-03 17:00", null);
        assertState(s2, "bob", 1, -1, 2, "2024-02-03 09:00", "2024-02-03 17:00");
        assertState(s1, "bob", 1, -1, 1, "2024-02-01 09:00", "2024-02-03 09:00");
        assertState(s0, "ann", 2, -1, 1, "2024-01-30 10:00", "2024-02-01 09:00");

        // a value's first state holds the state it changed in, the other states of the run point back to the first (negated)
        assertEquals(s2.get("id"), s0.get("id_delta_status"));
        // s0 and s1 share status 1: s0 holds s2, the state where the status changed, and s1 holds
        // -s0.
        assertEquals(-(Long) s0.get("id"), s1.get("id_delta_status"));
        assertEquals(s3.get("id"), s2.get("id_delta_status"));
        // The status run of s3 never ends, so s3 points to itself, negated.
        assertEquals(-(Long) s3.get("id"), s3.get("id_delta_status"));
        // The resolution run s0 to s2 is first left in s3.
        assertEquals(s3.get("id"), s0.get("id_delta_resolution"));
        // The priority run s1 to s3 starts at s1, so s3 holds -s1.
        assertEquals(-(Long) s1.get("id"), s3.get("id_delta_priority"));

        // each day maps to the state the issue was in at its end
        assertEquals(List.of(s0.get("id")), data.statesOn(ISSUE, 2024, 1, 30));
        // Nothing changed on Feb 2, so s1, entered Feb 1, still holds.
        assertEquals(List.of(s1.get("id")), data.statesOn(ISSUE, 2024, 2, 2));
        // The issue passes through s2 on Feb 3 and ends the day in s3, so only s3 is mapped.
        assertEquals(List.of(s3.get("id")), data.statesOn(ISSUE, 2024, 2, 3));
        assertEquals(List.of(s3.get("id")), data.statesOn(ISSUE, 2024, 2, 10));
        // All four groups are processed, the summary one included.
        assertEquals(4, data.count("SELECT count(*) FROM artstateprocessed WHERE issueid = ?", ISSUE));
    }

    @Test
    void aChangeGroupOfAnEarlierDayRebuildsTheIssuesHistory() throws Exception {
        data.buildAll(ISSUE);
        // The group is dated yesterday, after every indexed group, and the row is moved to status
        // 4 to match it.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        host.sql("UPDATE jiraissue SET issuestatus = '4' WHERE id = " + ISSUE);
        data.change(BASE + 5, ISSUE, yesterday + " 12:00", "status", "3", "4");

        // Fires event type 2 on the handle directly, not through HTTP.
        host.handle().fireIssueEvent(ISSUE, 2);
        await(() -> data.states(ISSUE).size() == 5 && data.statesOn(ISSUE, yesterday.getYear(), yesterday.getMonthValue(),
                yesterday.getDayOfMonth()).equals(List.of(data.states(ISSUE).get(0).get("id"))));
        assertEquals(4L, data.states(ISSUE).get(0).get("status"));
        // Feb 10 now maps to the former newest state, one place down.
        assertEquals(data.states(ISSUE).get(1).get("id"), data.statesOn(ISSUE, 2024, 2, 10).get(0));
    }

    @Test
    void anIssueCreatedAfterTheBuildIsIndexedFromItsEventsAndADeletedOneLeavesTheIndex() throws Exception {
        data.buildAll(ISSUE);
        // The current time, in the timestamp text that the fixture's CAST accepts.
        String now = new Timestamp(System.currentTimeMillis()).toString();

        // created with a change already made: its history is walked back like any other
        data.issue(BASE + 2, "2", "1", null, "dora", "2025-05-01 08:00");
        // One change group, so walking back gives two states.
        data.change(BASE + 6, BASE + 2, "2025-05-02 08:00", "status", "1", "2");
        host.handle().fireIssueEvent(BASE + 2, 1);
        await(() -> data.states(BASE + 2).size() == 2);

        // an update of an issue the index does not hold yet adds it
        data.issue(BASE + 3, "1", "1", null, null, "2025-05-03 08:00");
        // The group records the assignee going from none to eve, and the row is updated to match,
        // so the newest state has eve and the one before has none.
        data.change(BASE + 7, BASE + 3, now, "assignee", null, "eve");
        host.sql("UPDATE jiraissue SET assignee = 'eve' WHERE id = " + (BASE + 3));
        host.handle().fireIssueEvent(BASE + 3, 2);
        await(() -> data.states(BASE + 3).size() == 2);
        assertEquals("eve", data.states(BASE + 3).get(0).get("assignee"));
        assertNull(data.states(BASE + 3).get(1).get("assignee"));

        // Only the row is deleted; the event must clear the states, map rows and processed rows of
        // BASE + 2 and leave ISSUE's four states.
        host.sql("DELETE FROM jiraissue WHERE id = " + (BASE + 2));
        host.handle().fireIssueEvent(BASE + 2, 8);
        await(() -> data.states(BASE + 2).isEmpty());
        assertEquals(0, data.count("SELECT count(*) FROM artstatemap WHERE issueid = ?", BASE + 2));
        assertEquals(0, data.count("SELECT count(*) FROM artstateprocessed WHERE issueid = ?", BASE + 2));
        assertEquals(4, data.states(ISSUE).size());
    }

    @Test
    void anIssueWhoseRowCannotBeReadFailsAloneAndTheBuildReportsIt() throws Exception {
        // A status that is not a number: the build must finish, leave this issue without states,
        // still index ISSUE and report an error message.
        data.issue(BASE + 2, "not-a-status", "1", null, null, "2025-05-01 08:00");

        data.buildAll(ISSUE);
        assertTrue(data.states(BASE + 2).isEmpty());
        assertEquals(4, data.states(ISSUE).size());
        JsonNode messages = data.status().get("transportMessages");
        // The messages are checked as JSON text, so an error entry anywhere in them passes.
        assertTrue(messages.toString().contains("\"isError\":true"), messages.toString());
    }

    /**
     * Expected times are given to the minute; adding ":00" turns them into the full form
     * Timestamp.valueOf parses. The long arguments box to Long, as the fixture's widened values
     * are.
     */
    private static void assertState(Map<String, Object> state, String assignee, long priority, long resolution, long status,
                                    String entered, String exited) {
        assertEquals(assignee, state.get("assignee"));
        assertEquals(priority, state.get("priority"));
        assertEquals(resolution, state.get("resolution"));
        assertEquals(status, state.get("status"));
        assertEquals(Timestamp.valueOf(entered + ":00"), state.get("timeenterstate"));
        assertEquals(exited == null ? null : Timestamp.valueOf(exited + ":00"), state.get("timeexitstate"));
    }
}
