/*
 * Drives the report REST routes against one host and one seeded fixture shared by every test, and
 * checks what the run options do to the answer. Picked views and groupings become the table's
 * columns. Project, category, filter and JQL sources choose the issues. The stored result set
 * feeds both the JQL drill-down and a saved report's gadget. A cancel call stops a run whose query
 * is waiting on a table lock, and a lowered result limit refuses a run. Cell values are compared
 * with the fixture's base number removed, so the expected strings stay fixed.
 */
package host;

import static host.HistoryFixture.await;
import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static host.ReportFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.util.UserManager;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.util.AppUser;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the report runs rest on: views and groupings, filters, the stored result set, cancel, the result limit. */
class ReportPipelineRulesTest {
    /**
     * Taken from the fixture in start and used for the raw HTTP, SQL and bean calls the fixture
     * helpers do not wrap.
     */
    private static HostUnderTest host;
    /**
     * Fixture created once for the class; its base number, ids and names are reused by every test.
     */
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        // The number is the fixture's base; assertions strip it from cell text, so expected values
        // read as plain names like High or Open.
        data = ReportFixture.startLicensed(976000, "RPR");
        host = data.host;
        // Built once before any test, so every test reads the same RPR and RPR2 issues.
        data.data.buildAll(976001);
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs after all tests, whether or not they passed.
        data.stop();
    }

    /**
     * Answers the Issue key cell of each row in the table's own order, so callers' list
     * comparisons also check the order.
     */
    private static List<String> issueKeys(JsonNode dataSet) {
        return table(dataSet).stream().map(row -> row.get("Issue key")).collect(Collectors.toList());
    }

    @Test
    void theViewsAndGroupingsTheUserPicksAreTheReportsColumns() throws Exception {
        // Views are joined with '|'; each picked view becomes a column after the issue key, in the
        // order picked.
        JsonNode issues = data.run("reportKey.issuesTableReport", "jql=project = RPR",
                "masterControlViews=viewKey.assignee|viewKey.components|viewKey.timespent");
        // Two components share one cell, joined by a comma and a space; their names come from
        // data.name because the fixture's names carry its base.
        assertEquals("{Issue key=RPR-1, Assignee=Ada Admin, Components=" + data.name("DB") + ", " + data.name("UI") + ", Time spent=2.00}",
                table(issues).get(0).toString());

        // The required grouping and the extra grouping yield one row per priority and status pair,
        // with its issue count.
        JsonNode grouped = data.run("reportKey.currentIssueValuesReport", "jql=project = RPR",
                "masterControlRequiredGrouping=grouping.currentPriority", "masterControlGroupings=grouping.currentStatus");
        // Rows are sorted before the comparison, so only the set of pairs is checked, not the
        // report's row order.
        assertEquals(List.of("High Done 1", "High Open 1", "Low Open 1"), table(grouped).stream()
                .map(row -> row.get("Priority") + " " + row.get("Status") + " " + row.get("Issues")).map(s -> s.replace(String.valueOf(data.base), ""))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void projectsCategoriesFiltersAndJqlSelectTheIssues() throws Exception {
        // Links project id(500) to a new category through nodeassociation, and saves a filter
        // owned by the admin whose JQL picks the Open RPR issues; these rows stay in the database
        // after the test.
        host.sql("INSERT INTO projectcategory (id, cname) VALUES (" + data.id(1) + ", 'Category " + data.base + "')",
                "INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES ("
                        + data.id(500) + ", 'Project', " + data.id(1) + ", 'ProjectCategory', 'ProjectCategory')",
                "INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES (" + data.id(1) + ", 'Open " + data.base + "', '"
                        + HostUnderTest.ADMIN + "', 'project = RPR AND status = " + data.name("Open") + "')");
        String report = "reportKey.issuesTableReport";
        // A source prefix picks the kind: %p% a project id, %c% a category id, %f% a saved filter
        // id, so the first two here reach the single RPR2 issue.
        assertEquals(List.of("RPR2-1"), issueKeys(data.run(report, "jql=%p%" + data.id(500))));
        assertEquals(List.of("RPR2-1"), issueKeys(data.run(report, "jql=%c%" + data.id(1))));
        assertEquals(List.of("RPR-1", "RPR-3"), issueKeys(data.run(report, "jql=%f%" + data.id(1))));
        assertEquals(List.of("RPR-3"), issueKeys(data.run(report, "jql=project = RPR AND priority = " + data.name("Low"))));
        // Sources joined with '|' are united: RPR-1 and RPR-3 from the filter plus RPR2-1 from the
        // project.
        assertEquals(List.of("RPR-1", "RPR-3", "RPR2-1"), issueKeys(data.run(report, "jql=%f%" + data.id(1) + "|%p%" + data.id(500))));
    }

    @Test
    void theStoredResultServesTheDrillDownAndTheGadget() throws Exception {
        // Resolved issues are included, so the Done issue RPR-2 counts under High next to RPR-1.
        JsonNode run = data.run("reportKey.issuePrioritiesReport", "jql=project = RPR", "includeResolvedIssues=1");
        String uuid = run.get("reportQueryResultSetUuid").get("value").getTextValue();
        // The result set is ready as soon as the run answers, but its drill-down is built in the
        // background and has to be polled.
        assertTrue(read(host.get(REST + "/queryResultSet/" + uuid, HostUnderTest.ADMIN)).get("ready").getBooleanValue());
        await(() -> read(host.get(REST + "/queryResultSet/" + uuid + "/drilldown", HostUnderTest.ADMIN)).get("ready").getBooleanValue());

        // the drill-down of each cell: the issues the JQL function dataplaneReport(result set, row) gives
        JqlConverter jql = host.handle().getContext().getBean(JqlConverter.class);
        // The JQL below runs as the admin, the same user who ran the report.
        AppUser user = AppUser.toAppUser(host.handle().getContext().getBean(UserManager.class).getUserByName(HostUnderTest.ADMIN));
        Set<String> drilled = new TreeSet<>();
        // In each row, cell 0's "v" is the priority label and cell 1's "d" is the row value passed
        // as the second argument of dataplaneReport.
        for (JsonNode row : run.get("reportTable").get("rows")) {
            String cell = row.get(0).get("v").getTextValue().replace(String.valueOf(data.base), "");
            // The TreeSet sorts the keys, so each entry's text does not depend on search order.
            drilled.add(cell + " " + new TreeSet<>(jql.getIssueKeysFromJql(user,
                    "issue in dataplaneReport(\"" + uuid + "\", \"" + row.get(1).get("d").getTextValue() + "\")")));
        }
        assertEquals(Set.of("High [RPR-1, RPR-2]", "Low [RPR-3]"), drilled);

        // a gadget shows a saved report: a run of its own, then the same result set again
        String saved = read(host.postJson(REST + "/report/config", HostUnderTest.ADMIN, "{\"reportPropertiesSelections\":["
                + SavedReportsTest.selection("name", "Priorities " + data.base) + "," + SavedReportsTest.selection("key", "reportKey.issuePrioritiesReport")
                + "],\"reportConfigOptionsSelections\":[" + SavedReportsTest.selection("jql", "%p%" + data.base) + ","
                + SavedReportsTest.selection("includeResolvedIssues", "1") + "]}")).get("reportId").getTextValue();
        // The finally block deletes the saved report even when an assertion fails.
        try {
            // The first gadget call has no result set, so it runs the saved report itself under
            // its own session uuid.
            JsonNode gadget = read(host.get(REST + "/report/" + saved + "/run/saved?show=both&sessionUuid=g-" + data.base, HostUnderTest.ADMIN));
            JsonNode dataSet = gadget.get("reportDataSet").get("dataSet");
            assertEquals("{High=2, Low=1}", data.counts(dataSet, "Priority", "Issues"), gadget.toString());
            String stored = dataSet.get("reportQueryResultSetUuid").get("value").getTextValue();
            // Passing the stored uuid back as queryResultSet must answer the same uuid and counts,
            // so the second call reads that result set instead of starting a new run.
            JsonNode again = read(host.get(REST + "/report/" + saved + "/run/saved?show=table&sessionUuid=g-" + data.base + "&queryResultSet=" + stored,
                    HostUnderTest.ADMIN)).get("reportDataSet").get("dataSet");
            assertEquals(stored, again.get("reportQueryResultSetUuid").get("value").getTextValue());
            assertEquals("{High=2, Low=1}", data.counts(again, "Priority", "Issues"));
            // The saved report must appear in the gadget's report list and be the default value of
            // the gadget's config.
            assertTrue(host.get(REST + "/gadget/config/reports?page=1", HostUnderTest.ADMIN).body().contains("\"id\":\"" + saved + "\""));
            JsonNode config = read(host.get(REST + "/gadget/config?currentReport=" + saved, HostUnderTest.ADMIN)).get("configOptions").get(0);
            assertEquals("[\"" + saved + "\"]", config.get("defaultValue").toString());
        } finally {
            host.sql(SavedReportsTest.removeReport(saved));
        }
    }

    @Test
    void cancellingAReportStopsItsRunningQuery() throws Exception {
        // the report page keeps its session: the cancel finds the run of the page's session uuid
        HttpClient page = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Basic authentication with the admin name and an empty password.
        String auth = "Basic " + Base64.getEncoder().encodeToString((HostUnderTest.ADMIN + ":").getBytes(StandardCharsets.UTF_8));
        // The port comes from the jira.port system property; the other calls go through host, this
        // one needs its own client.
        String root = "http://localhost:" + System.getProperty("jira.port") + REST + "/report/";
        String report = "reportKey.issueSecurityLevelsReport";
        // The same request is sent twice; its selections carry the session uuid cancel-base, which
        // the cancel call names.
        HttpRequest run = HttpRequest.newBuilder(URI.create(root + report + "/run")).header("Authorization", auth)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(data.selections(report, "cancel-" + data.base, "jql=project = RPR").toString())).build();
        // Sent through the cookie-keeping client, so the later cancel arrives in the same web
        // session as the run.
        JsonNode first = read(page.send(run, HttpResponse.BodyHandlers.ofString()));
        assertTrue(first.get("success").getBooleanValue());
        // the first run's background drill-down reads the same table: let it end before the lock
        String uuid = first.get("reportDataSet").get("dataSet").get("reportQueryResultSetUuid").get("value").getTextValue();
        // Without this wait, the drill-down could still be reading the table when the lock is
        // taken, and the count below would find it instead of the report query.
        await(() -> read(host.get(REST + "/queryResultSet/" + uuid + "/drilldown", HostUnderTest.ADMIN)).get("ready").getBooleanValue());

        // A separate database connection holds the lock; with auto-commit off, the lock lasts
        // until the rollback at the end.
        try (Connection lock = host.handle().getDatabase().getConnection(); Statement statement = lock.createStatement()) {
            lock.setAutoCommit(false);
            // In PostgreSQL, ACCESS EXCLUSIVE blocks even plain reads, so the report's query on
            // this table must wait.
            statement.execute("LOCK TABLE schemeissuesecuritylevels IN ACCESS EXCLUSIVE MODE");
            CompletableFuture<HttpResponse<String>> running = page.sendAsync(run, HttpResponse.BodyHandlers.ofString());
            // Polls pg_stat_activity until a backend waits on a lock with a query naming the
            // table; the NOT LIKE keeps the polling query, which also names it, out of the count.
            await(() -> data.data.count("SELECT count(*) FROM pg_stat_activity WHERE wait_event_type = 'Lock'"
                    + " AND query LIKE '%schemeissuesecuritylevels%' AND query NOT LIKE '%pg_stat_activity%'") > 0);
            HttpResponse<String> cancel = page.send(HttpRequest.newBuilder(URI.create(root + "cancel?sessionUuid=cancel-" + data.base))
                    .header("Authorization", auth).GET().build(), HttpResponse.BodyHandlers.ofString());
            assertTrue(cancel.body().contains("\"success\":true"), cancel.body());
            // A cancelled run answers within 30 seconds with success false, no error entries and
            // no table.
            JsonNode answer = read(running.get(30, TimeUnit.SECONDS));
            assertFalse(answer.get("success").getBooleanValue(), answer.toString());
            assertEquals(0, answer.get("errors").size(), answer.toString());
            assertFalse(answer.get("reportDataSet").get("dataSet").has("reportTable"), answer.toString());
            // Releases the lock; try-with-resources then closes the statement and the connection.
            lock.rollback();
        }
    }

    @Test
    void aReportBeyondTheQueryResultLimitStopsWithItsMessage() throws Exception {
        // Lowers the limit to 8 data items for this test only; the finally block clears the
        // property, so the other tests keep the default.
        System.setProperty("com.syverix.dataplane.query.result.limit", "8");
        try {
            HttpResponse<String> refused = host.postJson(REST + "/report/reportKey.issuesTableReport/run", HostUnderTest.ADMIN,
                    data.selections("reportKey.issuesTableReport", "limit-" + data.base, "jql=project = RPR").toString());
            // The RPR project's run goes past 8 data items and is refused, while the single-issue
            // RPR2 run stays under the limit and still answers.
            assertTrue(refused.body().contains("exceeded the maximum limit of 8 data items"), refused.body());
            assertEquals(List.of("RPR2-1"), issueKeys(data.run("reportKey.issuesTableReport", "jql=project = RPR2")));
        } finally {
            System.clearProperty("com.syverix.dataplane.query.result.limit");
        }
    }
}
