package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Jira rows for the report tests (ids {@code base} to {@code base + 999}) and the report routes the
 * report page calls. Project KEY (id base) holds three issues, project KEY2 (id base + 500) one:
 * <pre>
 *   KEY-1  created 2024-01-02, Open, High, assignee and reporter ADMIN, components UI and DB, affects V1, level Secret,
 *          2 h spent, work logged 1 h (ADMIN, 2024-01-20) and 0.5 h (USER, 2024-02-15), blocks KEY2-1
 *   KEY-2  created 2024-01-03 Open, Done (Fixed) since 2024-02-10, High, assignee USER, reporter ADMIN, fix version V1,
 *          blocks KEY2-1
 *   KEY-3  created 2024-02-03, Open, Low, reporter USER, component DB, fix version V2, work logged 1.5 h (ADMIN,
 *          2024-02-20), blocks KEY-2
 *   KEY2-1 created 2024-03-01, Open, High
 * </pre>
 * The constants' names end with the base, so that they are the test's own.
 */
final class ReportFixture {
    /**
     * The REST root of the plug-in; every route in these tests is built on it.
     */
    static final String REST = "/rest/dataplane/1.0";
    private static final ObjectMapper JSON = new ObjectMapper();
    final HostUnderTest host;
    final HistoryFixture data;
    final long base;
    final String key;

    ReportFixture(HostUnderTest host, long base, String key) throws Exception {
        this.host = host;
        this.base = base;
        this.key = key;
        // Clears rows that an earlier run with the same base left behind, before anything is
        // inserted with the same ids.
        removeRows();
        this.data = new HistoryFixture(host, base, key);
        // Status, priority and resolution ids are quoted text ids; the other tables take numbers.
        // Every name carries the base, and both projects grant permission 10 to the administrators
        // group.
        host.sql("INSERT INTO issuestatus (id, sequence, pname) VALUES ('" + id(1) + "', 1, '" + name("Open") + "'), ('" + id(2) + "', 2, '"
                        + name("Done") + "')",
                "INSERT INTO priority (id, sequence, pname) VALUES ('" + id(1) + "', 1, '" + name("High") + "'), ('" + id(2) + "', 2, '"
                        + name("Low") + "')",
                "INSERT INTO resolution (id, sequence, pname) VALUES ('" + id(1) + "', 1, '" + name("Fixed") + "')",
                "INSERT INTO project (id, pname, pkey) VALUES (" + id(500) + ", 'Other " + key + "', '" + key + "2')",
                "INSERT INTO component (id, project, cname) VALUES (" + id(1) + ", " + base + ", '" + name("UI") + "'), (" + id(2) + ", "
                        + base + ", '" + name("DB") + "')",
                "INSERT INTO projectversion (id, project, vname, sequence) VALUES (" + id(1) + ", " + base + ", '" + name("V1") + "', 1), ("
                        + id(2) + ", " + base + ", '" + name("V2") + "', 2)",
                "INSERT INTO schemeissuesecuritylevels (id, name, scheme) VALUES (" + id(1) + ", '" + name("Secret") + "', " + base + ")",
                "INSERT INTO issuelinktype (id, linkname, inward, outward) VALUES (" + id(1) + ", 'Blocks', 'is blocked by', 'blocks')",
                "INSERT INTO projectpermission (permission, project_id, group_id) VALUES (10, " + base + ", '" + HostUnderTest.ADMINS + "'), (10, "
                        + id(500) + ", '" + HostUnderTest.ADMINS + "')");
        data.issue(base + 1, id(1), id(1), null, HostUnderTest.ADMIN, "2024-01-02 10:00");
        data.issue(base + 2, id(2), id(1), id(1), HostUnderTest.USER, "2024-01-03 10:00");
        data.issue(base + 3, id(1), id(2), null, null, "2024-02-03 10:00");
        // The history row that makes KEY-2 Done, with a resolution, on February 10th; until then
        // it was Open from its creation.
        data.change(base + 1, base + 2, "2024-02-10 10:00", "status", id(1), id(2), "resolution", null, id(1));
        // KEY2-1 gets id base + 501 in project base + 500. Times are in seconds: timespent 7200 is
        // 2 h, and the work logs of 3600, 1800 and 5400 are 1 h, 0.5 h and 1.5 h. Each issue link
        // reads as source blocks destination.
        host.sql("INSERT INTO jiraissue (id, issuenum, project, issuestatus, priority, issuetype, summary, created) VALUES (" + id(501)
                        + ", 1, " + id(500) + ", '" + id(1) + "', '" + id(1) + "', '1', 'Other', TIMESTAMP '2024-03-01 10:00')",
                "UPDATE jiraissue SET reporter = '" + HostUnderTest.ADMIN + "' WHERE id IN (" + id(1) + ", " + id(2) + ")",
                "UPDATE jiraissue SET reporter = '" + HostUnderTest.USER + "' WHERE id = " + id(3),
                "UPDATE jiraissue SET security = " + id(1) + ", timespent = 7200 WHERE id = " + id(1),
                "UPDATE jiraissue SET resolutiondate = TIMESTAMP '2024-02-10 10:00' WHERE id = " + id(2),
                "INSERT INTO nodeassociation (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type) VALUES"
                        + " (" + id(1) + ", 'Issue', " + id(1) + ", 'Component', 'IssueComponent'), (" + id(1) + ", 'Issue', " + id(2)
                        + ", 'Component', 'IssueComponent'), (" + id(3) + ", 'Issue', " + id(2) + ", 'Component', 'IssueComponent'),"
                        + " (" + id(1) + ", 'Issue', " + id(1) + ", 'Version', 'IssueVersion'), (" + id(2) + ", 'Issue', " + id(1)
                        + ", 'Version', 'IssueFixVersion'), (" + id(3) + ", 'Issue', " + id(2) + ", 'Version', 'IssueFixVersion')",
                "INSERT INTO worklog (id, issueid, author, created, startdate, timeworked) VALUES"
                        + " (" + id(1) + ", " + id(1) + ", '" + HostUnderTest.ADMIN + "', now(), TIMESTAMP '2024-01-20 10:00', 3600),"
                        + " (" + id(2) + ", " + id(1) + ", '" + HostUnderTest.USER + "', now(), TIMESTAMP '2024-02-15 10:00', 1800),"
                        + " (" + id(3) + ", " + id(3) + ", '" + HostUnderTest.ADMIN + "', now(), TIMESTAMP '2024-02-20 10:00', 5400)",
                "INSERT INTO issuelink (id, linktype, source, destination) VALUES (" + id(1) + ", " + id(1) + ", " + id(1) + ", " + id(501)
                        + "), (" + id(2) + ", " + id(1) + ", " + id(2) + ", " + id(501) + "), (" + id(3) + ", " + id(1) + ", " + id(3) + ", "
                        + id(2) + ")");
    }

    /** The options of a custom date range, the months of 2024's first quarter. */
    static final String[] FIRST_QUARTER = {"masterControlMetaTimePeriod=com.syverix.dataplane.timePeriod.custom",
        "masterControlDateFrom=2024-01-01", "masterControlDateTo=2024-03-31", "masterControlTimePeriod=month"};

    /** The options followed by more. */
    static String[] with(String[] options, String... more) {
        // Copies the options and then appends the extras, so the extras come last and win when
        // selections() meets the same key twice. For example, with({"a", "b"}, "c") gives {"a",
        // "b", "c"}.
        String[] all = Arrays.copyOf(options, options.length + more.length);
        System.arraycopy(more, 0, all, options.length, more.length);
        return all;
    }

    String id(int n) {
        // With base 963000, id(2) is "963002".
        return String.valueOf(base + n);
    }

    /** The name of one of the test's constants. */
    String name(String name) {
        // With base 963000, name("Open") is "Open963000".
        return name + base;
    }

    /** Removes the rows of the fixture (and the index rows of its issues). */
    /** Starts a host with a test licence installed and its administrators permitted to use the plug-in, with the rows of project KEY. */
    static ReportFixture startLicensed(long base, String key) throws Exception {
        // The host must be up before the licence is installed and the groups are posted, and the
        // rows go in last.
        HostUnderTest host = HostUnderTest.start();
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        read(host.postJson(REST + "/admin/groups", HostUnderTest.ADMIN, "[\"" + HostUnderTest.ADMINS + "\"]"));
        return new ReportFixture(host, base, key);
    }

    /** Removes the rows and the licence and stops the host. */
    void stop() throws Exception {
        // The finally removes the licence and closes the host even when the cleanup throws.
        try {
            cleanUp();
        } finally {
            HostLicences.installForTest(null);
            host.close();
        }
    }

    void cleanUp() throws Exception {
        removeRows();
        data.cleanUp();
    }

    private void removeRows() throws Exception {
        // Covers every numeric id the fixture and its tests use, up to base + 501.
        String range = " BETWEEN " + base + " AND " + (base + 999);
        // The text-keyed rows are deleted by their exact ids. The numeric ones are deleted by
        // range, including projectcategory and searchrequest, which only the tests fill.
        host.sql("DELETE FROM issuestatus WHERE id IN ('" + id(1) + "', '" + id(2) + "')",
                "DELETE FROM priority WHERE id IN ('" + id(1) + "', '" + id(2) + "')",
                "DELETE FROM resolution WHERE id = '" + id(1) + "'",
                "DELETE FROM projectpermission WHERE project_id" + range,
                "DELETE FROM nodeassociation WHERE source_node_id" + range,
                "DELETE FROM projectcategory WHERE id" + range,
                "DELETE FROM searchrequest WHERE id" + range,
                "DELETE FROM component WHERE id" + range,
                "DELETE FROM projectversion WHERE id" + range,
                "DELETE FROM schemeissuesecuritylevels WHERE id" + range,
                "DELETE FROM worklog WHERE id" + range,
                "DELETE FROM issuelink WHERE id" + range,
                "DELETE FROM jiraaction WHERE id" + range,
                "DELETE FROM projectroleactor WHERE pid" + range,
                "DELETE FROM issuelinktype WHERE id" + range);
    }

    static JsonNode read(HttpResponse<String> response) throws Exception {
        // Any status other than 200 fails the test with the body as its message.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    /** The options of a report (GET /report/{id}/config). */
    JsonNode config(String report) throws Exception {
        return read(host.get(REST + "/report/" + report + "/config", HostUnderTest.ADMIN)).get("configOptions");
    }

    /**
     * The selections the report page sends: each option's default, with the overrides
     * {@code "key=value|value"} (an empty value selects nothing) and {@code "key@parameter=value"}
     * (an extra parameter of the option, such as the status filter's radio button).
     */
    ObjectNode selections(String report, String sessionUuid, String... overrides) throws Exception {
        // Keeps the options in config order, so the selections are sent in that order.
        Map<String, ObjectNode> byKey = new LinkedHashMap<>();
        for (JsonNode option : config(report)) {
            ObjectNode selection = JSON.createObjectNode();
            selection.put("key", option.get("key").getTextValue());
            selection.put("selectedValue", option.get("defaultValue"));
            selection.put("extraParameters", option.get("extraParameters"));
            byKey.put(option.get("key").getTextValue(), selection);
        }
        for (String override : overrides) {
            // Splits at the first '=' only, so values may hold '='. "jql=project = RPR" gives key
            // "jql" and value "project = RPR".
            int eq = override.indexOf('=');
            String name = override.substring(0, eq);
            String[] keyAndParameter = name.split("@");
            // An override for a key that is not among the options adds a selection holding only
            // that key and its value.
            ObjectNode selection = byKey.computeIfAbsent(keyAndParameter[0], k -> JSON.createObjectNode());
            selection.put("key", keyAndParameter[0]);
            ArrayNode values = JSON.createArrayNode();
            // "a|b" gives ["a", "b"]. An empty value splits to [""], which is skipped, leaving an
            // empty array that selects nothing.
            for (String value : override.substring(eq + 1).split("\\|")) {
                if (!value.isEmpty()) {
                    values.add(value);
                }
            }
            // "includeStatus@radioButtonValue=all" sets extraParameters.radioButtonValue to
            // ["all"] and leaves selectedValue as it was.
            if (keyAndParameter.length > 1) {
                (selection.has("extraParameters") ? (ObjectNode) selection.get("extraParameters") : selection.putObject("extraParameters"))
                        .put(keyAndParameter[1], values);
            } else {
                selection.put("selectedValue", values);
            }
        }
        ObjectNode body = JSON.createObjectNode();
        body.putArray("configSelections").addAll(new ArrayList<JsonNode>(byKey.values()));
        body.put("sessionUuid", sessionUuid);
        return body;
    }

    /** Runs a report from its key or saved id as the report page does (POST /report/{id}/run); answers the report data set. */
    JsonNode run(String report, String... overrides) throws Exception {
        // The session uuid carries the base, so runs of different test classes do not share a
        // session.
        JsonNode answer = read(host.postJson(REST + "/report/" + report + "/run", HostUnderTest.ADMIN,
                selections(report, "run-" + base, overrides).toString()));
        // A run can answer 200 and still report failure, so success is checked separately.
        assertTrue(answer.get("success").getBooleanValue(), answer.toString());
        return answer.get("reportDataSet").get("dataSet");
    }

    /** The rows of the report table, visible columns only, each cell's text without its HTML. */
    static List<Map<String, String>> table(JsonNode dataSet) {
        JsonNode table = dataSet.get("reportTable");
        List<Map<String, String>> rows = new ArrayList<>();
        for (JsonNode row : table.get("rows")) {
            Map<String, String> cells = new LinkedHashMap<>();
            Iterator<JsonNode> values = row.getElements();
            for (JsonNode column : table.get("columns")) {
                // Cells match columns by position. Hidden columns still take their cell here, so
                // the positions stay aligned.
                JsonNode cell = values.next();
                // A cell is either an object whose "v" holds its text, or plain text.
                String text = cell.isObject() ? cell.get("v").getTextValue() : cell.getTextValue();
                if (!column.get("hidden").getBooleanValue()) {
                    // Tags are stripped, a null text stays null, and hidden columns are left out.
                    cells.put(column.get("name").getTextValue(), text == null ? null : text.replaceAll("<[^>]*>", ""));
                }
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The table as "label=value" of two of its columns, sorted by label (the fixture's base left out of the labels). */
    String counts(JsonNode dataSet, String labelColumn, String valueColumn) {
        // Sorted by label. When two rows share a label, the later row's value wins.
        Map<String, String> counts = new TreeMap<>();
        for (Map<String, String> row : table(dataSet)) {
            counts.put(row.get(labelColumn).replace(String.valueOf(base), ""), row.get(valueColumn));
        }
        return counts.toString();
    }
}
