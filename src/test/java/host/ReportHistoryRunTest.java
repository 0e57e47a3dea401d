package host;

import static host.ReportFixture.FIRST_QUARTER;
import static host.ReportFixture.with;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The history reports, run from their keys on the fixture's issues and their status history: a snapshot counts the issues
 * as they were at the start of each period, a flow the issues that were in the statuses at some time of the period.
 */
class ReportHistoryRunTest {
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        data = ReportFixture.startLicensed(962000, "RHI");
        host = data.host;
        data.data.buildAll(962002);
    }

    @AfterAll
    static void stop() throws Exception {
        data.stop();
    }

    private JsonNode run(String report, String... options) throws Exception {
        // The project's JQL goes first; the options follow and can override it.
        return data.run("reportKey." + report, with(new String[] {"jql=project = RHI"}, options));
    }

    /** The rows with issues, as "month grouping=issues" (the fixture's base left out), in the table's order. */
    private String rows(JsonNode dataSet, String groupColumn) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> row : ReportFixture.table(dataSet)) {
            // Periods without issues are left out, so only the counted rows are compared.
            if (!row.get("Issues").equals("0")) {
                rows.add((row.get("Month") + " " + row.get(groupColumn)).replace(String.valueOf(data.base), "") + "=" + row.get("Issues"));
            }
        }
        return rows.toString();
    }

    /** The summary statistics of a run: total, average, minimum and maximum issues of the periods (a flow has no total). */
    private static String stats(JsonNode dataSet) {
        List<String> stats = new ArrayList<>();
        for (String stat : new String[] {"statTotal", "statAverage", "statMin", "statMax"}) {
            // A missing statistic shows as "-"; a flow has no total.
            stats.add(dataSet.has(stat) ? dataSet.get(stat).get("value").getTextValue() : "-");
        }
        return String.join(" ", stats);
    }

    @Test
    void theHistoryReportsCountTheIssuesOfEachPeriodAsTheyWere() throws Exception {
        // Selects every status through the filter's radio button.
        String all = "includeStatus@radioButtonValue=all";
        String byStatus = "masterControlRequiredGrouping=grouping.historicalStatus";
        String done = "includeStatus=" + data.id(2);
        // KEY-1 (affects V1) and KEY-2 were created in January, KEY-3 on February 3rd; KEY-2 was Done on February 10th
        JsonNode snapshots = run("historicalSnapshotReport", with(FIRST_QUARTER, all));
        // Snapshots are taken on February 1st (KEY-1 with V1, KEY-2 without) and on March 1st
        // (KEY-3 added without a version). On January 1st no issue existed yet.
        assertEquals("[Feb 2024 None=1, Feb 2024 V1=1, Mar 2024 None=2, Mar 2024 V1=1]", rows(snapshots, "Affects version"));
        // Per month 0, 2 and 3: the total is 5, the average 5 / 3 = 1.67, the minimum 0 and the
        // maximum 3.
        assertEquals("5 1.67 0 3", stats(snapshots));
        // On March 1st KEY-2 is Done, while KEY-1 and KEY-3 are still Open.
        assertEquals("[Feb 2024 Open=2, Mar 2024 Open=2, Mar 2024 Done=1]",
                rows(run("historicalSnapshotReport", with(FIRST_QUARTER, all, byStatus)), "Status (at the time)"));
        assertEquals("[Mar 2024 Done=1]", rows(run("historicalSnapshotReport", with(FIRST_QUARTER, done, byStatus)), "Status (at the time)"));

        JsonNode flow = run("historicalFlowReport", with(FIRST_QUARTER, all));
        // Each month counts every issue that existed during it: 2 in January, 3 in February and 3
        // in March.
        assertEquals("[Jan 2024 None=1, Jan 2024 V1=1, Feb 2024 None=2, Feb 2024 V1=1, Mar 2024 None=2, Mar 2024 V1=1]", rows(flow, "Affects version"));
        // Per month 2, 3 and 3: the average is 8 / 3 = 2.67, the minimum 2 and the maximum 3.
        assertEquals("- 2.67 2 3", stats(flow));
        JsonNode flowByStatus = run("historicalFlowReport", with(FIRST_QUARTER, all, byStatus));
        // In February KEY-2 was both Open and Done, so it is counted once in each.
        assertEquals("[Jan 2024 Open=2, Feb 2024 Open=3, Feb 2024 Done=1, Mar 2024 Open=2, Mar 2024 Done=1]", rows(flowByStatus, "Status (at the time)"));
        // Per month 2, 4 and 3: the average is 9 / 3 = 3.00, the minimum 2 and the maximum 4.
        assertEquals("- 3.00 2 4", stats(flowByStatus));
        assertEquals("[Feb 2024 Done=1, Mar 2024 Done=1]", rows(run("historicalFlowReport", with(FIRST_QUARTER, done, byStatus)), "Status (at the time)"));

        // the default last twelve months: the three issues in each month
        assertEquals("36 3.00 3 3", stats(run("historicalSnapshotReport", all)));
        // Twelve months of 3 issues each; a flow shows no total, whereas the snapshot's total is
        // 36.
        assertEquals("- 3.00 3 3", stats(run("historicalFlowReport", all)));
    }
}
