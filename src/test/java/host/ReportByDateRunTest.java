/*
 * Runs the by-date reports over the first-quarter period options on a licensed fixture with
 * project RBD and checks each month's counts and hours. run() prefixes the report key and adds the
 * period and project JQL to any extra options. months() reduces a result table to its non-zero
 * months, each with an optional group column. The second test saves a work-logged report through
 * REST, runs it twice through the gadget route, and then checks that an unsaved report still gets
 * its own defaults. The saved report is removed in a finally block.
 */
package host;

import static host.ReportFixture.FIRST_QUARTER;
import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static host.ReportFixture.with;
import static host.SavedReportsTest.selection;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The by-date reports, run from their keys (and one saved, by the gadget route) over the months of 2024's first quarter, on the fixture's issues and their history. */
class ReportByDateRunTest {
    /**
     * The host and fixture are shared by both tests, started once and stopped in AfterAll.
     */
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        data = ReportFixture.startLicensed(977000, "RBD");
        host = data.host;
        // buildAll runs once the fixture has started; the tests then only read.
        data.data.buildAll(977002);
    }

    @AfterAll
    static void stop() throws Exception {
        data.stop();
    }

    /** The months with a value, as "month group...=value", in the table's order. */
    private static String months(JsonNode dataSet, String valueColumn, String... groupColumns) {
        // Rows whose value matches "0" or "0.00" as a whole are skipped, so count and hours
        // columns lose their empty months while "0.50" stays.
        List<String> months = new ArrayList<>();
        for (Map<String, String> row : ReportFixture.table(dataSet)) {
            if (!row.get(valueColumn).matches("0(\\.00)?")) {
                // The label is the Month cell followed by each named group cell, so month M, group
                // G and value 1.00 give "M G=1.00".
                StringBuilder label = new StringBuilder(row.get("Month"));
                for (String group : groupColumns) {
                    label.append(' ').append(row.get(group));
                }
                months.add(label + "=" + row.get(valueColumn));
            }
        }
        return months.toString();
    }

    private JsonNode run(String report, String... options) throws Exception {
        return data.run("reportKey." + report, with(FIRST_QUARTER, with(new String[] {"jql=project = RBD"}, options)));
    }

    @Test
    void everyByDateReportCountsTheMonthsOfItsIssues() throws Exception {
        assertEquals("[Jan 2024=2, Feb 2024=1]", months(run("issuesCreatedByDateReport"), "Issues"));
        assertEquals("[Feb 2024=1]", months(run("issuesResolvedByDateReport"), "Issues"));
        assertEquals("[Jan 2024=2, Feb 2024=1]", months(run("issuesByDateReport"), "Issues"));
        // With the date basis set to the resolved date, this report gives the same single month as
        // the resolved-issues report above it.
        assertEquals("[Feb 2024=1]", months(run("issuesByDateReport", "masterControlHistoricalDateBasis=grouping.dateResolved"), "Issues"));
        assertEquals("[Jan 2024 Ada Admin=2, Feb 2024 Bob User=1]", months(run("issueReportersByDateReport"), "Issues", "Reporter"));
        assertEquals("[Jan 2024=1.00, Feb 2024=2.00]", months(run("workLoggedByDateReport"), "Hours logged"));
        assertEquals("[Jan 2024 RBD=1.00, Feb 2024 RBD=2.00]", months(run("projectWorkLoggedByDateReport"), "Hours logged", "Project key"));
        assertEquals("[Jan 2024 Ada Admin=1.00, Feb 2024 Ada Admin=1.50, Feb 2024 Bob User=0.50]",
                months(run("userWorkLoggedByDateReport"), "Hours logged", "Work log author"));
        assertEquals("[Jan 2024=2.00]", months(run("statSumByDateReport", "masterControlHistoricalGrouping=queryView.timeSpent"), "Time spent"));
        // status1 and status2 take the fixture's status ids; the result has one "Issues entering"
        // column per status name.
        JsonNode entering = run("issuesEnteringStatusByDateReport", "status1=" + data.id(1), "status2=" + data.id(2));
        assertEquals("[Jan 2024=2, Feb 2024=1]", months(entering, "Issues entering " + data.name("Open")));
        assertEquals("[Feb 2024=1]", months(entering, "Issues entering " + data.name("Done")));
        JsonNode snapshots = run("issueValuesSnapshotsSumByDateReport", "includeStatus@radioButtonValue=all");
        assertEquals("[Feb 2024=2, Mar 2024=3]", months(snapshots, "Issues"));
    }

    @Test
    void gadgetRunsOfASavedReportLeaveTheOtherReportsDefaults() throws Exception {
        // The saved report's options are built as selection entries: the project as "%p%" plus the
        // base, and each first-quarter option split at '=' into name and value.
        StringBuilder options = new StringBuilder(selection("jql", "%p%" + data.base));
        for (String option : FIRST_QUARTER) {
            options.append(',').append(selection(option.split("=")[0], option.split("=")[1]));
        }
        // The config post returns the new reportId, which the gadget route and the clean-up both
        // use.
        String saved = read(host.postJson(REST + "/report/config", HostUnderTest.ADMIN, "{\"reportPropertiesSelections\":["
                + selection("name", "Work logged " + data.base) + "," + selection("key", "reportKey.userWorkLoggedByDateReport")
                + "],\"reportConfigOptionsSelections\":[" + options + "]}")).get("reportId").getTextValue();
        try {
            // Two runs with different session ids (g0, g1) must give the same table, so a second
            // gadget run of the saved report does not change its result.
            for (int i = 0; i < 2; i++) {
                JsonNode gadget = read(host.get(REST + "/report/" + saved + "/run/saved?show=table&sessionUuid=g" + i, HostUnderTest.ADMIN));
                assertEquals("[Jan 2024 Ada Admin=1.00, Feb 2024 Ada Admin=1.50, Feb 2024 Bob User=0.50]",
                        months(gadget.get("reportDataSet").get("dataSet"), "Hours logged", "Work log author"), gadget.toString());
            }
            // An unsaved created-issues run afterwards still shows its own months, not anything
            // taken from the saved report.
            assertEquals("[Jan 2024=2, Feb 2024=1]", months(run("issuesCreatedByDateReport"), "Issues"));
        } finally {
            // The saved report is deleted by SQL whether or not the assertions above pass.
            host.sql(SavedReportsTest.removeReport(saved));
        }
    }
}
