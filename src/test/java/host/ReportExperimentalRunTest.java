/*
 * Checks the three experimental reports, which are registered only when a system property is set
 * before the host starts. The fixture uses base 963000 and project REX. The test confirms the
 * reports are listed, then compares their table rows with the fixture's issues, changes and work.
 */
package host;

import static host.ReportFixture.FIRST_QUARTER;
import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static host.ReportFixture.table;
import static host.ReportFixture.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The experimental reports, registered by a host started with the setting that enables them, run from their keys on the fixture's issues. */
class ReportExperimentalRunTest {
    static final String SETTING = "com.syverix.dataplane.enableExperimentalReports";
    static final String[] KEYS = {"reportKey.flatTransitionReport", "reportKey.flatHistoricalReport", "reportKey.flatCurrentReport"};
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        // Set before the host is started so that registration sees it.
        System.setProperty(SETTING, "true");
        data = ReportFixture.startLicensed(963000, "REX");
        host = data.host;
        data.data.buildAll(963002);
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so hosts started by later tests do not register these reports.
        System.clearProperty(SETTING);
        data.stop();
    }

    @Test
    void theExperimentalReportsListTheIssuesTheirStatesAndSnapshots() throws Exception {
        String list = read(host.get(REST + "/report?type=templates", HostUnderTest.ADMIN)).toString();
        for (String key : KEYS) {
            assertTrue(list.contains("\"" + key + "\""), key);
        }
        String jql = "jql=project = REX";
        // REX-2 gives two rows, split at its change to Done on 2024-02-10; an open state has no
        // exit time and shows None.
        assertEquals(List.of("REX-1 2024-01-02 10:00:00 None", "REX-2 2024-01-03 10:00:00 2024-02-10 10:00:00", "REX-2 2024-02-10 10:00:00 None",
                "REX-3 2024-02-03 10:00:00 None"), table(data.run(KEYS[0], with(FIRST_QUARTER, jql))).stream()
                .map(row -> row.get("Issue key") + " " + row.get("Time entered") + " " + row.get("Time exited")).collect(Collectors.toList()));
        // The expected rows match the issues that existed when each month began: none in January,
        // and REX-3, created 2024-02-03, only from March.
        assertEquals(List.of("Feb 2024 REX-1", "Feb 2024 REX-2", "Mar 2024 REX-1", "Mar 2024 REX-2", "Mar 2024 REX-3"),
                table(data.run(KEYS[1], with(FIRST_QUARTER, jql))).stream().map(row -> row.get("Month") + " " + row.get("Issue key"))
                        .collect(Collectors.toList()));
        // Status names have the base removed; the second run picks the assignee column through
        // masterControlViews, and REX-3, which has no assignee, shows None.
        assertEquals(List.of("REX-1 Open", "REX-2 Done", "REX-3 Open"), table(data.run(KEYS[2], jql)).stream()
                .map(row -> row.get("Issue key") + " " + row.get("Status").replace(String.valueOf(data.base), "")).collect(Collectors.toList()));
        // the columns the user picks
        assertEquals(List.of("REX-1 Ada Admin", "REX-2 Bob User", "REX-3 None"), table(data.run(KEYS[2], jql, "masterControlViews=viewKey.assignee"))
                .stream().map(row -> row.get("Issue key") + " " + row.get("Assignee")).collect(Collectors.toList()));
    }
}
