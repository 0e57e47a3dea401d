package host;

import static host.ReportFixture.FIRST_QUARTER;
import static host.ReportFixture.with;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The time reports, run from their keys on the fixture's issues and their status histories: KEY-1 Open for 240 h, KEY-2
 * for 912 h, KEY-3 for 48 h before Done; two issues of 30 days ago through Jira's own statuses Open (1), Resolved (5)
 * and Closed (6): KEY-4 resolved after 48 h, KEY-5 resolved after 24 h and closed after 96 h.
 */
class ReportTimeRunTest {
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        data = ReportFixture.startLicensed(961000, "RTI");
        host = data.host;
        HistoryFixture history = data.data;
        // KEY-1 leaves Open for Done on 12 January; the fixture's creation gives its 240 h.
        history.change(data.base + 11, data.base + 1, "2024-01-12 10:00", "status", data.id(1), data.id(2));
        // KEY-3's change on 5 February gives its 48 h.
        history.change(data.base + 13, data.base + 3, "2024-02-05 10:00", "status", data.id(1), data.id(2));
        host.sql("UPDATE jiraissue SET issuestatus = '" + data.id(2) + "' WHERE id IN (" + data.id(1) + ", " + data.id(3) + ")");
        // Thirty days ago lies inside the default last twelve months.
        LocalDateTime created = LocalDateTime.now().minusDays(30).withHour(10).withMinute(0);
        history.issue(data.base + 4, "5", data.id(1), null, null, at(created));
        // KEY-4: Open to Resolved after 48 h.
        history.change(data.base + 14, data.base + 4, at(created.plusHours(48)), "status", "1", "5");
        history.issue(data.base + 5, "6", data.id(1), null, null, at(created));
        history.change(data.base + 15, data.base + 5, at(created.plusHours(24)), "status", "1", "5");
        // KEY-5: Resolved after 24 h, Closed after 96 h, so 72 h in Resolved.
        history.change(data.base + 16, data.base + 5, at(created.plusHours(96)), "status", "5", "6");
        history.buildAll(data.base + 5);
    }

    /**
     * Same pattern as the fixture's time strings.
     */
    private static String at(LocalDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    @AfterAll
    static void stop() throws Exception {
        data.stop();
    }

    private JsonNode run(String report, String... options) throws Exception {
        // Every run is limited to the fixture's project; the given options are added after the
        // JQL.
        return data.run("reportKey." + report, with(new String[] {"jql=project = RTI"}, options));
    }

    /** The summary statistics of a run: total issues, average, minimum and maximum hours. */
    private static String stats(JsonNode dataSet) {
        List<String> stats = new ArrayList<>();
        for (String stat : new String[] {"statTotal", "statAverage", "statMin", "statMax"}) {
            stats.add(dataSet.get(stat).get("value").getTextValue());
        }
        return String.join(" ", stats);
    }

    /** The months with issues, as "month=average hours/issues". */
    private static String months(JsonNode dataSet, String hoursColumn, String issuesColumn) {
        List<String> months = new ArrayList<>();
        for (Map<String, String> row : ReportFixture.table(dataSet)) {
            // Months without issues are left out.
            if (!row.get(issuesColumn).equals("0")) {
                months.add(row.get("Month") + "=" + row.get(hoursColumn) + "/" + row.get(issuesColumn));
            }
        }
        return months.toString();
    }

    @Test
    void everyTimeReportMeasuresTheHoursBetweenStatuses() throws Exception {
        // options the user picked: the months of 2024's first quarter, from Open to Done
        String[] openToDone = with(FIRST_QUARTER, "fromStatus=" + data.id(1), "toStatus=" + data.id(2));
        for (String report : new String[] {"timeFromStatusDirectToStatus", "timeFromStatusIndirectToStatus"}) {
            JsonNode months = run(report, openToDone);
            // January averages (240 + 912) / 2 = 576. Overall (240 + 912 + 48) / 3 = 400.
            assertEquals("[Jan 2024=576.00/2, Feb 2024=48.00/1]", months(months, "Average transition time (hours)", "Issues"), report);
            assertEquals("3 400.00 48.00 912.00", stats(months), report);
        }
        String open = data.name("Open");
        assertEquals("[Jan 2024=576.00/2, Feb 2024=48.00/1]", months(run("timeInStatusReport", with(FIRST_QUARTER, "status1=" + data.id(1))),
                open + " average hours", open + " issues"));

        // the default last twelve months: KEY-4 and KEY-5; Closed was never entered straight from Open
        assertEquals("2 36.00 24.00 48.00", stats(run("resolutionTimeReport")));
        assertEquals("1 96.00 96.00 96.00", stats(run("closureTimeReport")));
        // KEY-5 reached Closed by way of Resolved, so the direct report finds nothing.
        assertEquals("0 0.00 0.00 0.00", stats(run("timeFromStatusDirectToStatus", "fromStatus=1", "toStatus=6")));
        assertEquals("1 96.00 96.00 96.00", stats(run("timeFromStatusIndirectToStatus", "fromStatus=1", "toStatus=6")));
        // 96 − 24 = 72 h from Resolved to Closed.
        assertEquals("1 72.00 72.00 72.00", stats(run("timeFromStatusDirectToStatus", "fromStatus=5", "toStatus=6")));
    }
}
