/*
 * Runs the current-value reports against a host started with a test licence and seeded by the
 * shared fixture, whose ids and names all carry the base 975000 and whose issues sit in project
 * RCV. Each test calls REST routes as the admin user and compares answers with the fixture's known
 * rows. The fixture's row labels are compared after the base is removed. The host and fixture are
 * shared static state, built once before all tests and stopped after them.
 */
package host;

import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The current-value reports, run from their keys through the REST routes behind a test licence, on the fixture's issues. */
class ReportCurrentValuesRunTest {
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        // Starts the host, installs the test licence, permits the admins group and inserts the
        // rows for ids 975000 to 975999 under key RCV; host is taken from the fixture so both
        // refer to the same server.
        data = ReportFixture.startLicensed(975000, "RCV");
        host = data.host;
        data.data.buildAll(975001);
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the rows, then clears the licence and closes the host in a finally block, so a
        // failed cleanup still stops the host.
        data.stop();
    }

    @Test
    void everyCurrentValueReportRunsFromItsKeyWithDefaultAndPickedOptions() throws Exception {
        String list = read(host.get(REST + "/report?type=templates", HostUnderTest.ADMIN)).toString();
        // Restricts every run to project RCV, which leaves out the single issue of project RCV2.
        String jql = "jql=project = RCV";
        String[][] runs = {
            // report, label column, value column, expected "label=value", options the user picked
            {"issueStatusesReport", "Status", "Issues", "{Open=2}"},
            {"issueStatusesReport", "Status", "Issues", "{Done=1, Open=2}", "includeResolvedIssues=1"},
            {"issuePrioritiesReport", "Priority", "Issues", "{High=2, Low=1}", "includeResolvedIssues=1"},
            {"issueAssigneesReport", "Assignee", "Issues", "{Ada Admin=1, None=1}"},
            {"issueReportersReport", "Reporter", "Issues", "{Ada Admin=2, Bob User=1}", "includeResolvedIssues=1"},
            {"issueResolutionsReport", "Resolution", "Issues", "{Fixed=1, None=2}", "includeResolvedIssues=1"},
            {"issueComponentsReport", "Component", "Issues", "{DB=2, UI=1}"},
            {"issueFixVersionsReport", "Fix version", "Issues", "{None=1, V1=1, V2=1}", "includeResolvedIssues=1"},
            {"issueAffectsVersionsReport", "Affects version", "Issues", "{None=1, V1=1}"},
            {"issueSecurityLevelsReport", "Security level", "Issues", "{None=1, Secret=1}"},
            {"currentIssueValuesReport", "Affects version", "Issues", "{None=2, V1=1}"},
            {"currentIssueValuesReport", "Priority", "Issues", "{High=2, Low=1}", "masterControlRequiredGrouping=grouping.currentPriority"},
            {"currentStatSumReport", "Priority", "Time spent", "{High=2.00, Low=0.00}", "masterControlGroupings=grouping.currentPriority",
                "includeStatus@radioButtonValue=all"},
            {"currentStatSumReport", "Priority", "Issues", "{High=1}", "masterControlGroupings=grouping.currentPriority",
                "includeStatus=" + data.id(2)},
            {"pivotTableReport", "Status", "Total", "{Done=1, Open=2}"},
            {"pivotTableReport", "Status", data.name("High"), "{Done=1, Open=1}"},
            {"projectLinksReport", "Link", "Links", "{blocks=3, is blocked by=1}", "masterControlGroupings=grouping.linkTypeGrouping"},
        };
        // Each run is report, label column, value column, expected counts, then any number of
        // picked options; for example includeResolvedIssues=1 turns statuses from {Open=2} into
        // {Done=1, Open=2} by adding the resolved RCV-2, and includeStatus set to id(2), the Done
        // status, keeps only RCV-2, which is High, hence {High=1}.
        for (String[] run : runs) {
            String report = "reportKey." + run[0];
            // The templates list must name the key in quotes, so a report that is not registered
            // fails here before it is run.
            assertTrue(list.contains("\"" + report + "\""), report);
            // Options are the jql plus the picked options from index 4 on: a four-cell run gives
            // one option, and a five-cell run gives two, with run[4] copied to options[1].
            String[] options = new String[run.length - 3];
            options[0] = jql;
            System.arraycopy(run, 4, options, 1, run.length - 4);
            JsonNode dataSet = data.run(report, options);
            // counts strips the base from labels and sorts them in a TreeMap, so a label such as
            // Open975000 becomes Open; time spent High=2.00 comes from RCV-1's 7200 seconds.
            assertEquals(run[3], data.counts(dataSet, run[1], run[2]), report + " " + List.of(options));
            // The data set echoes the key it was run from.
            assertEquals(report, dataSet.get("reportKey").get("value").getTextValue());
        }

        List<String> keys = ReportFixture.table(data.run("reportKey.issuesTableReport", jql)).stream().map(row -> row.get("Issue key"))
                .collect(Collectors.toList());
        // Only the three RCV issues appear, in key order.
        assertEquals(List.of("RCV-1", "RCV-2", "RCV-3"), keys);
        // the chart of a chart report, the statistics of a worklog report
        JsonNode chart = data.run("reportKey.issuePrioritiesReport", jql).get("reportChart");
        // A chart report answers an image address on the chart servlet rather than inline data.
        assertTrue(chart.get("imageUri").getTextValue().startsWith("/plugins/servlet/dataplane/chart?filename="), chart.toString());
        JsonNode workLog = data.run("reportKey.issuesWorkLogReport", ReportFixture.with(ReportFixture.FIRST_QUARTER, jql));
        // Rows with no hours in the quarter are dropped and the rest sorted, since only the
        // fixture's three work logs matter: 1 h and 0.5 h on RCV-1, 1.5 h on RCV-3.
        assertEquals(List.of("RCV-1 Ada Admin 1.00", "RCV-1 Bob User 0.50", "RCV-3 Ada Admin 1.50"), ReportFixture.table(workLog).stream()
                .filter(row -> !row.get("Hours logged").equals("0.00"))
                .map(row -> row.get("Issue key") + " " + row.get("Work log author") + " " + row.get("Hours logged")).sorted()
                .collect(Collectors.toList()));
        // The total is the sum of those logs: 1.00 + 0.50 + 1.50 = 3.00.
        assertEquals("3.00", workLog.get("statTotal").get("value").getTextValue());
        // Three blocks links give four rows seen from RCV: RCV-1 and RCV-2 each to RCV2-1, RCV-3
        // to RCV-2, and RCV-2 back to RCV-3 by the inward side.
        assertEquals(List.of("RCV-1 RCV2-1", "RCV-2 RCV-3", "RCV-2 RCV2-1", "RCV-3 RCV-2"), ReportFixture.table(data.run("reportKey.projectLinksReport", jql,
                "masterControlGroupings=grouping.issueDetailGrouping")).stream().filter(row -> row.get("Project").startsWith("History RCV"))
                .map(row -> row.get("Issue") + " " + row.get("Linked issue")).sorted().collect(Collectors.toList()));
    }

    @Test
    void theReportPageCarriesTheJqlAutoCompleteData() throws Exception {
        String page = host.get("/secure/DataplaneReport!default.jspa?report=reportKey.issuesTableReport", HostUnderTest.ADMIN).body();
        Map<String, String> values = new HashMap<>();
        // Collects every data- attribute of the page; values are HTML-unescaped because the JSON
        // inside an attribute cannot hold raw quotes, which would end the match.
        Matcher data = Pattern.compile("data-([a-z-]+)=\"([^\"]*)\"").matcher(page);
        while (data.find()) {
            values.put(data.group(1), StringEscapeUtils.unescapeHtml(data.group(2)));
        }
        Map<String, String> operators = new HashMap<>();
        // Maps each field's value to its operators as JSON text, so the assertion compares the
        // whole ordered list.
        new ObjectMapper().readTree(values.get("field-names")).forEach(field -> operators.put(field.get("value").getTextValue(),
                field.get("operators").toString()));
        assertEquals("[\"!=\",\"=\",\"IN\",\"IS\",\"IS NOT\",\"NOT IN\"]", operators.get("assignee"), page);
        List<String> functions = new ArrayList<>();
        new ObjectMapper().readTree(values.get("function-names")).forEach(function -> functions.add(function.get("value").getTextValue()));
        assertTrue(functions.contains("dataplaneReport()"), page);
        assertEquals("[\"and\",\"asc\",\"by\",\"desc\",\"empty\",\"in\",\"is\",\"not\",\"null\",\"or\",\"order\"]", values.get("reserved-words"));
    }

    @Test
    void theOptionsOfferTheUsersProjectsAndGroups() throws Exception {
        JsonNode superbar = read(host.get(REST + "/report/reportKey.issuesTableReport/config/superbar?searchTerm=RCV&page=1", HostUnderTest.ADMIN));
        // The project search answers the project id with a %p% prefix.
        assertTrue(superbar.toString().contains("\"id\":\"%p%" + data.base + "\""), superbar.toString());
        JsonNode sharing = read(host.get(REST + "/report/reportKey.issuesTableReport/config/sharing?searchTerm=dp-test&page=1", HostUnderTest.ADMIN));
        // The group search answers the admins group with a /g/ prefix.
        assertTrue(sharing.toString().contains("\"id\":\"/g/" + HostUnderTest.ADMINS + "\""), sharing.toString());
        String statuses = data.config("reportKey.currentStatSumReport").toString();
        // The status filter's choices pair each status id with its named status.
        assertTrue(statuses.contains("{\"key\":\"" + data.id(1) + "\",\"value\":\"" + data.name("Open") + "\"}"), statuses);
    }
}
