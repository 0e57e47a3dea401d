package host;

import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static host.ReportFixture.table;
import static host.ReportFixture.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the time and history reports rest on: the date range a user picks (custom dates, the rolling periods with or
 * without the current one), the periods that group it (day, week, quarter), and the switch of the experimental reports.
 * KEY-4 went from Open (1) to Resolved (5) in 12 hours on the first day of the month three months ago.
 */
class ReportPeriodRulesTest {
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        data = ReportFixture.startLicensed(965000, "RPE");
        host = data.host;
        // The first day of the month three months back. If today were 2025-06-15, it would be
        // 2025-03-01.
        String day = LocalDate.now().withDayOfMonth(1).minusMonths(3).toString();
        data.data.issue(data.base + 4, "5", data.id(1), null, null, day + " 10:00");
        // Twelve hours after KEY-4's creation at 10:00, which gives the 12.00 hours below.
        data.data.change(data.base + 14, data.base + 4, day + " 22:00", "status", "1", "5");
        data.data.buildAll(data.base + 4);
    }

    @AfterAll
    static void stop() throws Exception {
        data.stop();
    }

    private static String[] range(String from, String to, String period) {
        return new String[] {"masterControlMetaTimePeriod=com.syverix.dataplane.timePeriod.custom", "masterControlDateFrom=" + from,
            "masterControlDateTo=" + to, "masterControlTimePeriod=" + period};
    }

    private JsonNode run(String report, String... options) throws Exception {
        return data.run("reportKey." + report, with(new String[] {"jql=project = RPE"}, options));
    }

    /** The rows as "period grouping... issues" of the period column and the other columns named (the base left out). */
    private List<String> rows(JsonNode dataSet, String period, String... columns) {
        return table(dataSet).stream().map(row -> {
            StringBuilder text = new StringBuilder(row.get(period));
            for (String column : columns) {
                text.append(' ').append(row.get(column));
            }
            return text.toString().replace(String.valueOf(data.base), "");
        }).collect(Collectors.toList());
    }

    @Test
    void theDateRangeTakesItsDaysAndTheRollingPeriodsTheCurrentOneWhenAsked() throws Exception {
        String[] openToDone = {"fromStatus=" + data.id(1), "toStatus=" + data.id(2)};
        // both ends of a custom range are days of it: KEY-2 was created on January 3rd, KEY-1 on the 2nd never got Done
        assertEquals(List.of("Jan 3 2024 912.00 1"), rows(run("timeFromStatusDirectToStatus", with(range("2024-01-03", "2024-01-03", "day"),
                openToDone)), "Date", "Average transition time (hours)", "Issues"));
        // Days without a transition still get a row with 0 issues.
        assertEquals(List.of("Jan 1 2024 0", "Jan 2 2024 0"), rows(run("timeFromStatusDirectToStatus", with(range("2024-01-01", "2024-01-02", "day"),
                openToDone)), "Date", "Issues"));
        // the last three months end with the current one, or with the one before when the current one is left out
        String last3Months = "masterControlMetaTimePeriod=com.syverix.dataplane.timePeriod.last.3months";
        // Counting the current month, the last three months do not reach KEY-4's month, so nothing
        // is counted.
        assertEquals("0", run("resolutionTimeReport", last3Months).get("statTotal").get("value").getTextValue());
        // An empty value selects nothing, which turns off the inclusion of the current month; the
        // range moves back one month and takes in KEY-4.
        JsonNode withoutCurrent = run("resolutionTimeReport", last3Months, "masterControlMetaTimePeriodIncludeCurrent=");
        assertEquals("1 12.00", withoutCurrent.get("statTotal").get("value").getTextValue() + " "
                + withoutCurrent.get("statAverage").get("value").getTextValue());
        // a range that ends before it starts is refused with its message
        String refused = host.postJson(REST + "/report/reportKey.historicalFlowReport/run", HostUnderTest.ADMIN, data.selections(
                "reportKey.historicalFlowReport", "range-" + data.base, with(range("2024-03-01", "2024-01-01", "month"), "jql=project = RPE")).toString()).body();
        assertTrue(refused.contains("The start date is after the end date"), refused);
    }

    @Test
    void thePeriodsGroupTheSnapshotsAndFlowsByWeekAndQuarter() throws Exception {
        String[] february = with(range("2024-02-01", "2024-02-29", "week"), "includeStatus@radioButtonValue=all",
                "masterControlRequiredGrouping=grouping.historicalStatus");
        // weeks start on Sunday: a snapshot at each week's start, a flow over each week (KEY-3 came on Saturday, February 3rd)
        assertEquals(List.of("Jan 28 2024 Open 2", "Feb 4 2024 Open 3", "Feb 11 2024 Open 2", "Feb 11 2024 Done 1", "Feb 18 2024 Open 2",
                "Feb 18 2024 Done 1", "Feb 25 2024 Open 2", "Feb 25 2024 Done 1"),
                rows(run("historicalSnapshotReport", february), "Week of", "Status (at the time)", "Issues"));
        // Only the first three rows are compared; a flow counts KEY-3 in the week of January 28th
        // because it came on February 3rd.
        assertEquals(List.of("Jan 28 2024 Open 3", "Feb 4 2024 Open 3", "Feb 4 2024 Done 1"),
                rows(run("historicalFlowReport", february), "Week of", "Status (at the time)", "Issues").subList(0, 3));
        JsonNode quarters = run("timeFromStatusDirectToStatus", with(range("2024-01-01", "2024-12-31", "quarter"), "fromStatus=" + data.id(1),
                "toStatus=" + data.id(2)));
        // The one Open-to-Done transition, KEY-2's in February, falls in Q1; quarters without
        // transitions are still rows.
        assertEquals(List.of("Q1 2024 1", "Q2 2024 0", "Q3 2024 0", "Q4 2024 0"), rows(quarters, "Quarter", "Issues"));
    }

    @Test
    void theExperimentalReportsAreAbsentUnlessSwitchedOn() throws Exception {
        // This host starts without the setting.
        String list = read(host.get(REST + "/report?type=templates", HostUnderTest.ADMIN)).toString();
        for (String key : ReportExperimentalRunTest.KEYS) {
            assertFalse(list.contains("\"" + key + "\""), key);
            // The selections come from another report's config, since config() would fail its 200
            // check for a report that is not registered.
            String answer = host.postJson(REST + "/report/" + key + "/run", HostUnderTest.ADMIN,
                    data.selections("reportKey.issuesTableReport", "off-" + data.base, "jql=project = RPE").toString()).body();
            assertTrue(answer.contains("\"success\":false") && answer.contains("SavedReportNotFoundException"), answer);
        }
        // A regular report is still listed, so the absences above do not come from an empty list.
        assertTrue(list.contains("\"reportKey.timeInStatusReport\""), list);
    }
}
