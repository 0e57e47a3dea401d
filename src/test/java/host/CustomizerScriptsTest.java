/*
 * Runs customizer scripts and calculated values through the report REST routes of one host that
 * all tests share. Before all tests, it sets the sandbox and calculated-value properties, installs
 * a test licence, names the groups, seeds project 987000 and builds its index. Each test saves
 * reports through save, which records their ids so that they are deleted after the test, and runs
 * them through run. dataSet and error check that an answer succeeded or failed before they take
 * its parts. rows drops the 987000 suffix of the fixture's names.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static host.HostUnderTest.USERS;
import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Customizer scripts in report runs through the REST routes behind a test licence: each kind of
 * customizer, then who may run a script (the customizer groups, the saved report's owner, the
 * calculated-value groups). The administrators are the customizer and calculated-value groups.
 */
class CustomizerScriptsTest {
    /**
     * These are pairs of property name and value, read two at a time. The sandbox timeout of 1
     * keeps the endless-loop test short.
     */
    private static final String[] SETTINGS = {"com.syverix.dataplane.groovy.sandbox.timeout", "1",
        "com.syverix.dataplane.enableCalculatedValues", "true"};
    private static final String REPORT = "reportKey.currentIssueValuesReport";
    private static HostUnderTest host;
    private static ReportFixture data;
    private final List<String> saved = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The properties are set before the host starts, so the host starts with them.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
        host = HostUnderTest.start();
        // The licence is installed before the first REST call.
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        read(host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\",\"" + USERS + "\"]"));
        // Only ADMINS may run customizer scripts and calculated values, so USER is outside both
        // groups.
        read(host.postJson(REST + "/admin/customizerGroups", ADMIN, "[\"" + ADMINS + "\"]"));
        read(host.postJson(REST + "/admin/calculatedValuesGroups", ADMIN, "[\"" + ADMINS + "\"]"));
        data = new ReportFixture(host, 987000, "CZS");
        // This adds a permission row for the USERS group on project 987000; the later runs as USER
        // return the project's rows.
        host.sql("INSERT INTO projectpermission (permission, project_id, group_id) VALUES (10, 987000, '" + USERS + "')");
        // The index of the seeded issues is built once, before any report runs.
        data.data.buildAll(987001);
    }

    @AfterAll
    static void stop() throws Exception {
        // The properties are cleared first. The finally block removes the licence and closes the
        // host even when cleanup fails.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
        try {
            data.cleanUp();
        } finally {
            HostLicences.installForTest(null);
            host.close();
        }
    }

    @AfterEach
    void removeReports() throws Exception {
        // A new test instance starts with an empty list, so this removes only the reports this
        // test saved.
        for (String id : saved) {
            host.sql(SavedReportsTest.removeReport(id));
        }
    }

    /** A selection as JSON, the value escaped. */
    private static String selection(String key, String value) {
        // Quotes and newlines are escaped so that a script of several lines fits in one JSON
        // string; for example, a line break becomes backslash-n.
        return "{\"key\":\"" + key + "\",\"selectedValue\":[\"" + value.replace("\"", "\\\"").replace("\n", "\\n") + "\"]}";
    }

    /** Saves a report of issues by priority and status of project CZS, shared with both groups, with the script and selections. */
    private String save(String user, String report, String script, String... selections) throws Exception {
        // The body holds the name, the key and sharing with both groups, then the options: project
        // 987000, resolved issues included, grouping by priority, then by status, and the script.
        // Extra selections are appended only when given, so no empty entry follows a comma.
        String body = "{\"reportPropertiesSelections\":[" + selection("name", "Scripted") + "," + selection("key", report) + ","
                + "{\"key\":\"sharing\",\"selectedValue\":[\"/g/" + USERS + "\",\"/g/" + ADMINS + "\"]}],\"reportConfigOptionsSelections\":[" + selection("jql", "%p%987000") + ","
                + selection("includeResolvedIssues", "1") + "," + selection("masterControlRequiredGrouping", "grouping.currentPriority")
                + "," + selection("masterControlGroupings", "grouping.currentStatus") + "," + selection("script", script)
                + (selections.length > 0 ? "," + String.join(",", selections) : "") + "]}";
        // The id is recorded before the test goes on, so the report is deleted even if a later
        // assertion fails.
        String id = read(host.postJson(REST + "/report/config", user, body)).get("reportId").getTextValue();
        saved.add(id);
        return id;
    }

    /** Runs a saved report as the report page does (its options, as the user's page shows them, with the overrides); the answer. */
    private JsonNode run(String user, String id, String... overrides) throws Exception {
        // The overrides are key=value texts, as the calls show, such as
        // team=grouping.currentReporter.
        ObjectNode body = data.selections(id, "cz-" + user, overrides);
        body.put("savedReportId", id);
        return read(host.postJson(REST + "/report/" + id + "/run", user, body.toString()));
    }

    private static JsonNode dataSet(JsonNode answer) {
        // The whole answer is the failure message, so a failed run shows its errors.
        assertTrue(answer.get("success").getBooleanValue(), answer.toString());
        return answer.get("reportDataSet").get("dataSet");
    }

    /** The error of a refused run. */
    private static String error(JsonNode answer) {
        assertFalse(answer.get("success").getBooleanValue(), answer.toString());
        JsonNode error = answer.get("errors").get(0);
        // Only the first error is read. Its body is appended after a colon only when present. The
        // permission errors below have no body.
        return error.get("title").getTextValue() + (error.has("body") ? ": " + error.get("body").getTextValue() : "");
    }

    private static String rows(JsonNode dataSet) {
        // Each row's values are joined by spaces, and the rows are joined by commas. For example,
        // High987000 Open987000 1 becomes "High Open 1".
        return ReportFixture.table(dataSet).stream().map(row -> String.join(" ", row.values()).replace("987000", ""))
                .collect(Collectors.joining(", "));
    }

    @Test
    void aSavedReportsScriptRenamesASeriesAndFiltersRows() throws Exception {
        // The result closure copies the columns into a new matrix and keeps only the rows whose
        // first value is High987000. The other lines rename a series and a category, and set the
        // axis and a line annotation.
        String id = save(ADMIN, REPORT, "chart.series('Done987000').name('Finished')\n"
                + "chart.category('High987000').name('Urgent')\n"
                + "chart.axis('range').title('Counted').max(5.0d)\n"
                + "chart.lineAnnotation('Target').at(1.5d).name('Target line')\n"
                + "customizeResult {\n"
                + "  def all = getMatrix()\n"
                + "  def kept = matrixFactory.createMatrix()\n"
                + "  kept.addColumn(all.getColumns())\n"
                + "  for (i in 0..<all.rowCount()) {\n"
                + "    if (all.getValue(i, 0) == 'High987000') { kept.setRow(kept.addRow(), all.getRow(i)) }\n"
                + "  }\n"
                + "  setMatrix(kept)\n"
                + "}");
        JsonNode dataSet = dataSet(run(ADMIN, id));
        // The Low row has been filtered out by the result closure.
        assertEquals("High Open 1, High Done 1", rows(dataSet));
        List<String> legend = new ArrayList<>();
        dataSet.get("reportChart").get("seriesLegendItems").forEach(item -> legend.add(item.get("label").getTextValue()));
        // The legend keeps Open987000 and shows Done987000 under its new name.
        assertEquals(List.of("Open987000", "Finished"), legend);
    }

    @Test
    void forbiddenCallsAndEndlessLoopsFailTheRun() throws Exception {
        assertEquals("The report script failed: The customizer script was refused by the script sandbox: DataplaneGroovyRestrictedTypeSecurityException:"
                + " Access denied to restricted type at runtime: java.lang.System. (Error from method run() on script line 1) ", error(run(ADMIN, save(ADMIN, REPORT, "System.exit(1)"))));
        // the supported Groovy environment has no String.execute (GroovyManager refuses to start otherwise)
        assertTrue(error(run(ADMIN, save(ADMIN, REPORT, "'ls'.execute()"))).contains("No signature of method: java.lang.String.execute()"));
        // The time is taken so the run can be shown to stop within 10 seconds, in nanoseconds,
        // rather than hang on the loop.
        long start = System.nanoTime();
        assertEquals("The report script failed: TimeoutException: The customizer script ran past its time limit. (Error from method appTimedInterrupt$check()) ",
                error(run(ADMIN, save(ADMIN, REPORT, "while (true) { }"))));
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    @Test
    void configQueryAndSecureQueryCustomizers() throws Exception {
        // config: the script removes an option and adds one; query: a closure takes the grouping from the added option
        String id = save(ADMIN, REPORT, "config.removeControl('maxCategories')\n"
                + "config.addControl('team').type('text').label('Team')\n"
                + "customizeQuery { setConfigOption('masterControlGroupings', getSingleConfigOption('team')) }");
        String options = data.config(id).toString();
        assertFalse(options.contains("\"maxCategories\""), options);
        assertTrue(options.contains("\"key\":\"team\""), options);
        // The override fills the added team option, so the query closure groups by reporter:
        // priority, reporter and count, for example "High Ada Admin 2".
        assertEquals("High Ada Admin 2, Low Bob User 1", rows(dataSet(run(ADMIN, id, "team=grouping.currentReporter"))));

        // secure query: the template restricts the transitions to the statuses the script's query closure left
        String entering = save(ADMIN, "reportKey.issuesEnteringStatusByDateReport", "customizeQuery { setConfigOption('status2') }",
                selection("status1", "987001"), selection("status2", "987002"));
        List<String> columns = new ArrayList<>();
        dataSet(run(ADMIN, entering, ReportFixture.FIRST_QUARTER)).get("reportTable").get("columns").forEach(c -> columns.add(c.get("name").getTextValue()));
        // Only one transition column remains, for status 987001.
        assertEquals(List.of("Month", "Year", "Month", "Issues entering Open987000"), columns);
    }

    @Test
    void renderCustomizersSetTheDescriptionTableSortStatisticAndChart() throws Exception {
        JsonNode dataSet = dataSet(run(ADMIN, save(ADMIN, REPORT, "render.description('By priority and status')\n"
                + "table.sort('Issues').order('ascending')\n"
                + "render.stat('total').title('All issues')\n"
                + "customizeChart { show(false) }")));
        assertEquals("By priority and status", dataSet.get("reportDescription").get("value").getTextValue());
        // Column index 2 is the third column, Issues, after Priority and Status.
        assertEquals("[{\"columnIndex\":2,\"sortOrder\":\"ASCENDING\"}]", dataSet.get("reportTable").get("defaultSort").toString());
        assertEquals("All issues", dataSet.get("statTotal").get("label").getTextValue());
        // show(false) removes the chart from the data set.
        assertFalse(dataSet.has("reportChart"), dataSet.toString());
    }

    @Test
    void exportCustomizersSetTheCsvSeparator() throws Exception {
        JsonNode dataSet = dataSet(run(ADMIN, save(ADMIN, REPORT, "export.format('csv').separator(';')")));
        // A semicolon separates the fields, and each line ends in CRLF, starting with the header
        // line.
        assertEquals("Priority;Status;Issues\r\nHigh987000;Open987000;1\r\nHigh987000;Done987000;1\r\nLow987000;Open987000;1\r\n",
                host.get(dataSet.get("reportCsvUri").get("value").getTextValue(), ADMIN).body());
    }

    @Test
    void closuresRunBeforeAndAfterTheTemplatesCustomization() throws Exception {
        // This is a Groovy expression that joins the current matrix's column names with slashes.
        String columns = "getMatrix().getColumns().collect { c -> c.getName() }.join('/')";
        // customizeResult(-1) runs before the pivot template changes the matrix, and plain
        // customizeResult runs after it. The render closure joins the two persisted values.
        JsonNode dataSet = dataSet(run(ADMIN, save(ADMIN, "reportKey.pivotTableReport", "customizeResult { setPersistedValue('after', " + columns + ") }\n"
                + "customizeResult(-1) { setPersistedValue('before', " + columns + ") }\n"
                + "customizeRender { description(getPersistedValue('before') + ' pivoted to ' + getPersistedValue('after')) }")));
        // Before the pivot, the columns are the query's. After it, they are status, one per
        // priority, and Total.
        assertEquals("issueid/pproject/issuestatus/priority pivoted to issuestatus/High987000/Low987000/Total",
                dataSet.get("reportDescription").get("value").getTextValue());
    }

    @Test
    void closuresOfEachStageShareValuesAndTheExportTakesThePageSize() throws Exception {
        // The dropdown defaults to b. The query closure stores the chosen level. The result
        // closure adds a Doubled column and stores the sum of Issues, the JQL hit count, an issue
        // key, the user and the name of status 987001.
        String id = save(ADMIN, REPORT, "customizeConfig { addControl('level').type('dropdown').label('Level').option('a', 'A').option('b', 'B').defaultValue('b') }\n"
                + "customizeQuery { setPersistedValue('q', getAllConfigOptions().get('level').join(',')) }\n"
                + "customizeResult {\n"
                + "  def issues = getColumn('Issues')\n"
                + "  addColumn('Doubled', DataColumnType.LONG) { row, col -> row.getNumberValue(issues).longValue() * 2 }\n"
                + "  setPersistedValue('r', [sum(getMatrix(), 'Issues'), jql('project = CZS').size(), getIssue('CZS-1')?.getKey(), getCurrentUsername(), getStatusFromNumber('987001')].join(';'))\n"
                + "}\n"
                + "customizeRender { description(getPersistedValue('q') + '|' + getPersistedValue('r')) }\n"
                + "render.stat('total').format('%.1f')\n"
                + "export.format('pdf').size('A3').orientation('landscape')\n");
        JsonNode dataSet = dataSet(run(ADMIN, id));
        // The sum of 1+1+1 is 3.0, and the project query finds 3 issues.
        assertEquals("b|3.0;3;CZS-1;" + ADMIN + ";Open987000", dataSet.get("reportDescription").get("value").getTextValue());
        // Each row has one issue, so each Doubled value is 1*2=2.
        assertEquals("High Open 1 2, High Done 1 2, Low Open 1 2", rows(dataSet));
        assertEquals("3.0", dataSet.get("statTotal").get("value").getTextValue());
        Rectangle page = new PdfReader(host.getBytes(dataSet.get("reportPdfUri").get("value").getTextValue(), ADMIN).body()).getPageSizeWithRotation(1);
        // A3 in landscape is 1190.55 by 841.89 points.
        assertEquals("1190.55x841.89", String.format("%.2fx%.2f", page.getWidth(), page.getHeight()));
    }

    @Test
    void aCustomizerListsTheCommentsOfEachIssueThatTheUserMaySee() throws Exception {
        // Ids and created times are out of step, so the list must order the comments by creation:
        // first, then later. One comment is limited to USERS, one to role 10 on issue 987002 and
        // one to role 11 on issue 987003, and one row is a worklog. Role 10 is held by ADMINS and
        // role 11 by USER.
        host.sql("INSERT INTO jiraaction (id, issueid, author, actiontype, actionlevel, rolelevel, actionbody, created) VALUES"
                        + " (987002, 987001, '" + USER + "', 'comment', NULL, NULL, 'later', TIMESTAMP '2024-01-05 10:00'),"
                        + " (987001, 987001, '" + USER + "', 'comment', NULL, NULL, 'first', TIMESTAMP '2024-01-04 10:00'),"
                        + " (987003, 987001, '" + USER + "', 'comment', '" + USERS + "', NULL, 'users', TIMESTAMP '2024-01-06 10:00'),"
                        + " (987004, 987002, '" + USER + "', 'comment', NULL, 10, 'role of admins', TIMESTAMP '2024-01-06 10:00'),"
                        + " (987005, 987003, '" + USER + "', 'comment', NULL, 11, 'role of bob', TIMESTAMP '2024-01-06 10:00'),"
                        + " (987006, 987003, '" + USER + "', 'worklog', NULL, NULL, 'work', TIMESTAMP '2024-01-06 10:00')",
                "INSERT INTO projectroleactor (pid, projectroleid, roletype, roletypeparameter) VALUES (987000, 10,"
                        + " 'atlassian-group-role-actor', '" + ADMINS + "'), (987000, 11, 'atlassian-user-role-actor', '" + USER + "')");
        String id = save(ADMIN, "reportKey.issuesTableReport", "customizeResult {\n"
                + "  def key = getColumn('Issue key')\n"
                + "  addColumn('Comments', DataColumnType.TEXT) { row, col ->\n"
                + "    getCommentsForIssue(getIssue(row.getValue(key))).collect { c -> c.body + ' by ' + c.authorApplicationUser.displayName }.join(', ') }\n"
                + "}");
        // The administrator sees the comment of role 10 but not those of USERS or of role 11. The
        // worklog never appears.
        assertEquals("CZS-1: first by Bob User, later by Bob User; CZS-2: role of admins by Bob User; CZS-3: None", comments(run(ADMIN, id)));
        // The user sees the USERS comment and the comment of role 11, but not that of role 10.
        assertEquals("CZS-1: first by Bob User, later by Bob User, users by Bob User; CZS-2: None; CZS-3: role of bob by Bob User", comments(run(USER, id)));
    }

    private static String comments(JsonNode answer) {
        return ReportFixture.table(dataSet(answer)).stream().map(row -> row.get("Issue key") + ": " + row.get("Comments"))
                .collect(Collectors.joining("; "));
    }

    /** The calculated values, each a text of the script. */
    private static String[] calculatedValues(String... namesAndScripts) {
        List<String> selections = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < namesAndScripts.length; i += 2) {
            keys.add("\"cv" + i + "\"");
            selections.add("{\"key\":\"cv" + i + "\",\"selectedValue\":[\"" + namesAndScripts[i] + "\"],\"extraParameters\":{\"cvType\":\"text\","
                    + "\"cvScript\":\"" + namesAndScripts[i + 1].replace("\"", "\\\"").replace("\n", "\\n") + "\"}}");
        }
        // The list selection names every calculated value, in the order given.
        selections.add("{\"key\":\"calculatedValuesList\",\"selectedValue\":[" + String.join(",", keys) + "]}");
        return selections.toArray(new String[0]);
    }

    @Test
    void calculatedValuesGroupByTheIssuesLinksFieldsAndSubTasks() throws Exception {
        // Issues 987001 and 987003 get the summary Alpha and 60 of time spent. The sub-task link
        // makes 987003 a sub-task of 987001.
        host.sql("UPDATE jiraissue SET summary = 'Alpha', timespent = 60 WHERE id IN (987001, 987003)",
                "INSERT INTO issuelinktype (id, linkname, inward, outward, pstyle) VALUES (987002, 'jira_subtask_link', 'parent', 'sub-task',"
                        + " 'jira_subtask')",
                "INSERT INTO issuelink (id, linktype, source, destination) VALUES (987004, 987002, 987001, 987003)");
        String id = save(ADMIN, REPORT, "", calculatedValues(
                "Links", "def links = getLinks(issue); links.getOutwardIssues('Blocks').collect { i -> i.key }.join('+') + ' / '"
                        + " + links.getInwardIssues('Blocks').size()",
                "Fields", "issue.summary + ' ' + issue.timeSpent + ' ' + issue.priority.name + ' ' + issue.subTaskObjects.size()"));
        assertEquals("High CZS2-1 / 0 1, High CZS2-1 / 1 1, Low CZS-2 / 0 1", rows(dataSet(run(ADMIN, id, "masterControlGroupings=cv0"))));
        // Only 987001 has a sub-task, so only its value ends in 1 before the count.
        assertEquals("High Alpha 60 High 1 1, High History test null High 0 1, Low Alpha 60 Low 0 1",
                rows(dataSet(run(ADMIN, id, "masterControlGroupings=cv2"))));
    }

    @Test
    void aCalculatedValueGroupsByAFieldsHtmlAndItsRendererParameters() throws Exception {
        // The text values R&D and <Ops> hold characters that HTML escapes.
        host.sql("INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES (987001, 'com.atlassian.jira.plugin.system.customfieldtypes:textfield',"
                        + " 'Team987000')",
                "INSERT INTO customfieldvalue (id, issue, customfield, stringvalue) VALUES (987001, 987001, 987001, 'R&D'),"
                        + " (987002, 987002, 987001, 'R&D'), (987003, 987003, 987001, '<Ops>')");
        String id = save(ADMIN, REPORT, "", calculatedValues("Team", "def field = getCustomField('Team987000')\n"
                + "getFieldHtml('Team987000') + ' ' + getCustomFieldVelocityParameters(field).value + ' ' + getFieldLayoutItem(field).orderableField.untranslatedName"));
        // the field's HTML is escaped once more by the report's text cell
        assertEquals("High R&amp;amp;D R&amp;D Team 2, Low &amp;lt;Ops&amp;gt; &lt;Ops&gt; Team 1", rows(dataSet(run(ADMIN, id, "masterControlGroupings=cv0"))));
    }

    @Test
    void onlyCustomizerGroupsRunScriptsTheirOwnOrAsTheOwnerOfASavedReport() throws Exception {
        String script = "render.description('Scripted')";
        // This message is also the full error text, because the permission error has no body.
        String owned = "You are not permitted to run customizer scripts";
        // a user outside the groups: neither a script of the run nor of a report of the user's own
        assertEquals(owned, error(read(host.postJson(REST + "/report/" + REPORT + "/run", USER,
                data.selections(REPORT, "cz", "script=" + script).toString()))));
        String usersReport = save(USER, REPORT, script);
        // The user's own saved report with a script is refused too.
        assertEquals(owned, error(run(USER, usersReport)));
        // a member of the groups runs any script; the user runs the script of an administrator's report, unchanged only
        assertEquals("Scripted", dataSet(run(ADMIN, usersReport)).get("reportDescription").get("value").getTextValue());
        String adminsReport = save(ADMIN, REPORT, script);
        // The administrator owns this report, so the user may run its script unchanged, but not
        // with a changed script.
        assertEquals("Scripted", dataSet(run(USER, adminsReport)).get("reportDescription").get("value").getTextValue());
        assertEquals(owned, error(run(USER, adminsReport, "script=render.description('Changed')")));
    }

    @Test
    void onlyCalculatedValueGroupsRunCalculatedValuesTheirOwnOrAsTheOwner() throws Exception {
        // A number-typed calculated value returns the length of the issue key.
        String cv = "{\"key\":\"cv1\",\"selectedValue\":[\"Key length\"],\"extraParameters\":{\"cvType\":\"number\",\"cvScript\":\"issue.key.length()\"}}";
        String usersReport = save(USER, REPORT, "", selection("calculatedValuesList", "cv1"), cv);
        // The report's owner, USER, is outside the calculated-value groups, so the run is refused.
        assertEquals("You are not permitted to run calculated value scripts", error(run(USER, usersReport)));
        String adminsReport = save(ADMIN, REPORT, "", selection("calculatedValuesList", "cv1"), cv);
        // The owner is an administrator, so the user's run is allowed. A key such as CZS-1 has
        // length 5, shown as 5.00.
        assertEquals("High 5.00 2, Low 5.00 1", rows(dataSet(run(USER, adminsReport, "masterControlGroupings=cv1"))));
    }
}
