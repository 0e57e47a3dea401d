package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Jira rows for the history index tests, with ids from {@code base} to {@code base + 999} and a
 * project of their own; the plug-in's index read back from its art* tables; the admin routes of the
 * indexer. {@link #cleanUp()} removes the rows and their index rows.
 */
final class HistoryFixture {
    static final String ADMIN_REST = "/rest/dataplane/1.0/admin";
    /**
     * Not final, because on() replaces it after a restart.
     */
    private HostUnderTest host;
    private final long base;
    /**
     * Pre-incremented, so the first change item id is base + 1.
     */
    private long nextItem;

    HistoryFixture(HostUnderTest host, long base, String projectKey) throws SQLException {
        this.host = host;
        this.base = base;
        this.nextItem = base;
        // Leftovers of an aborted run are removed before the project row is inserted with the same
        // id.
        cleanUp();
        host.sql("INSERT INTO project (id, pname, pkey) VALUES (" + base + ", 'History " + projectKey + "', '" + projectKey + "')");
    }

    /** Goes on with the same rows on another (restarted) host. */
    void on(HostUnderTest restarted) {
        this.host = restarted;
    }

    /** An issue of the project with the ids of its status, priority and resolution (null: none). */
    void issue(long id, String status, String priority, String resolution, String assignee, String created) throws SQLException {
        // The issue number is the id relative to base: issue base + 3 gets number 3. The created
        // string is cast to a timestamp.
        update("INSERT INTO jiraissue (id, issuenum, project, issuestatus, priority, resolution, issuetype, assignee, summary, created)"
                + " VALUES (?, ?, ?, ?, ?, ?, '1', ?, 'History test', CAST(? AS TIMESTAMP))",
                id, id - base, base, status, priority, resolution, assignee, created);
    }

    /** A change group of the issue; items are (field, old value, new value) triples of Jira fields. */
    void change(long groupId, long issueId, String created, String... items) throws SQLException {
        update("INSERT INTO changegroup (id, issueid, author, created) VALUES (?, ?, 'admin', CAST(? AS TIMESTAMP))", groupId, issueId, created);
        // Items come in triples; a count that is not a multiple of 3 makes items[i + 2] throw.
        for (int i = 0; i < items.length; i += 3) {
            // For Jira fields the value and the string are the same text.
            customChange(groupId, "jira", items[i], items[i + 1], items[i + 1], items[i + 2], items[i + 2]);
        }
    }

    /** A change item of the group, with its values and strings. */
    void customChange(long groupId, String fieldType, String field, String oldValue, String oldString, String newValue, String newString)
            throws SQLException {
        update("INSERT INTO changeitem (id, groupid, fieldtype, field, oldvalue, oldstring, newvalue, newstring) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                ++nextItem, groupId, fieldType, field, oldValue, oldString, newValue, newString);
    }

    void update(String sql, Object... parameters) throws SQLException {
        try (Connection connection = host.handle().getDatabase().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        }
    }

    /** The rows of a query, each a map of column to value. */
    List<Map<String, Object>> rows(String sql, Object... parameters) throws SQLException {
        try (Connection connection = host.handle().getDatabase().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        // Numbers of any column type are widened to Long so tests compare them
                        // with long values. A fractional numeric loses its fraction.
                        row.put(rs.getMetaData().getColumnName(c), value instanceof Number ? ((Number) value).longValue() : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    long count(String sql, Object... parameters) throws SQLException {
        // Takes the first column of the first row, so this is meant for single-value queries such
        // as count(*). An empty result throws.
        return (Long) rows(sql, parameters).get(0).values().iterator().next();
    }

    boolean tableExists(String table) throws SQLException {
        // to_regclass gives null for a missing table instead of raising an error.
        return rows("SELECT to_regclass(?) AS t", table).get(0).get("t") != null;
    }

    /** The issue's history states, newest first. */
    List<Map<String, Object>> states(long issueId) throws SQLException {
        // id DESC orders states that entered at the same time.
        return rows("SELECT * FROM artstate WHERE issueid = ? ORDER BY timeenterstate DESC, id DESC", issueId);
    }

    /** The state ids the issue's state map gives for a day. */
    List<Object> statesOn(long issueId, int year, int month, int day) throws SQLException {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : rows("SELECT stateid FROM artstatemap WHERE issueid = ? AND year = ? AND month = ? AND day = ?",
                issueId, year, month, day)) {
            ids.add(row.get("stateid"));
        }
        return ids;
    }

    /** Presses a button of the indexer's admin page (POST /admin/indexer); answers the indexer status. */
    JsonNode press(String button) throws IOException, InterruptedException {
        HttpResponse<String> response = host.postJson(ADMIN_REST + "/indexer", HostUnderTest.ADMIN, button);
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body());
    }

    /** The indexer status of the admin page (GET /admin/controls). */
    JsonNode status() throws IOException, InterruptedException {
        HttpResponse<String> response = host.get(ADMIN_REST + "/controls", HostUnderTest.ADMIN);
        assertEquals(200, response.statusCode(), response.body());
        return new ObjectMapper().readTree(response.body()).get("indexerStatus");
    }

    String indexerState() throws IOException, InterruptedException {
        return status().get("indexerState").getTextValue();
    }

    /** Starts a full build and waits until it has indexed the issue and the indexer is ready. */
    void buildAll(long indexedIssue) throws Exception {
        press("startIndexerButton");
        // tableExists goes first, since the state map table can be absent while the build runs.
        await(() -> "ok".equals(indexerState()) && tableExists("artstatemap")
                && count("SELECT count(*) FROM artstatemap WHERE issueid = ?", indexedIssue) > 0);
    }

    /** Waits up to a minute for the condition (a query of a table being rebuilt meanwhile counts as false). */
    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 200 ms, and the wait fails once a check comes out false
        // after the minute is up.
        long end = System.currentTimeMillis() + 60_000;
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the index");
            }
            Thread.sleep(200);
        }
    }

    private static boolean holds(Callable<Boolean> condition) throws Exception {
        try {
            return condition.call();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Removes the fixture's Jira rows and their rows in the plug-in's index. */
    void cleanUp() throws SQLException {
        long last = base + 999;
        String range = " BETWEEN " + base + " AND " + last;
        // The index tables do not exist before the first build, so each is checked first. Their
        // rows are deleted by issue id.
        for (String table : new String[] {"artstatemap", "artstatecf", "artstate", "artstateprocessed"}) {
            if (tableExists(table)) {
                host.sql("DELETE FROM " + table + " WHERE issueid" + range);
            }
        }
        // Change items are deleted by their group id range, children before the rows they refer
        // to; the project goes last.
        host.sql("DELETE FROM changeitem WHERE groupid" + range,
                "DELETE FROM changegroup WHERE id" + range,
                "DELETE FROM customfieldvalue WHERE id" + range,
                "DELETE FROM customfieldoption WHERE id" + range,
                "DELETE FROM customfield WHERE id" + range,
                "DELETE FROM jiraissue WHERE id" + range,
                "DELETE FROM project WHERE id" + range);
    }
}
