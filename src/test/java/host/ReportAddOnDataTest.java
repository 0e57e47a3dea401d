/*
 * Tests the report data taken from Jira Software and Tempo tables. Before the host starts, a plain
 * HostDatabase creates the host tables and runs INSTALL: this creates the four add-on tables and
 * records the two Tempo versions. The licensed fixture then starts on BASE with project RAO. The
 * setup adds a saved filter, a board, three sprints, two teams, an account, and three custom
 * fields with values, then builds. The tests read this data three ways: sprints through
 * JiraAgileProxy, boards through the superbar REST options, and grouped rows through a report run.
 * AfterAll drops the tables before it stops the fixture.
 */
package host;

import static host.ReportFixture.REST;
import static host.ReportFixture.read;
import static host.ReportFixture.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.util.UserManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.JiraAgileProxy;
import com.syverix.dataplane.util.Sprint;
import com.syverix.dataplane.util.tempo.TempoHelper;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.reflect.FieldUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The data of the add-ons Jira Software (boards, sprints) and Tempo (teams, accounts), which the host has when their tables
 * are in its database: the test creates the tables before the host starts, as installing the add-ons does, and drops them.
 */
class ReportAddOnDataTest {
    /**
     * BASE is appended to every seeded name so the sprint search can find them and grouped() can
     * strip it again; BASE + 1 and BASE + 2 are the pluginversion rows.
     */
    private static final long BASE = 964000;
    /** The add-ons' tables, as installing Jira Software and Tempo creates them, and the versions Jira records for Tempo. */
    private static final String[] INSTALL = {
        "CREATE TABLE IF NOT EXISTS \"AO_60DB71_RAPIDVIEW\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255), \"SAVED_FILTER_ID\" BIGINT)",
        "CREATE TABLE IF NOT EXISTS \"AO_60DB71_SPRINT\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255), \"RAPID_VIEW_ID\" BIGINT,"
                + " \"STARTED\" BOOLEAN, \"CLOSED\" BOOLEAN, \"START_DATE\" BIGINT, \"END_DATE\" BIGINT, \"COMPLETE_DATE\" BIGINT, \"SEQUENCE\" BIGINT)",
        "CREATE TABLE IF NOT EXISTS \"AO_AEFED0_TEAM_V2\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255))",
        "CREATE TABLE IF NOT EXISTS \"AO_C3C6E8_ACCOUNT_V1\" (\"ID\" BIGINT PRIMARY KEY, \"NAME\" VARCHAR(255))",
        "DELETE FROM pluginversion WHERE id BETWEEN " + BASE + " AND " + (BASE + 9),
        "INSERT INTO pluginversion (id, pluginname, pluginkey, pluginversion) VALUES (" + (BASE + 1) + ", 'Tempo Teams', 'com.tempoplugin.tempo-teams',"
                + " '2.8.0'), (" + (BASE + 2) + ", 'Tempo Accounts', 'com.tempoplugin.tempo-accounts', '2.1.0')"};
    /**
     * DROP removes all four tables in one statement and clears the same pluginversion id range as
     * INSTALL.
     */
    private static final String[] DROP = {"DROP TABLE IF EXISTS \"AO_60DB71_RAPIDVIEW\", \"AO_60DB71_SPRINT\", \"AO_AEFED0_TEAM_V2\", \"AO_C3C6E8_ACCOUNT_V1\"",
        "DELETE FROM pluginversion WHERE id BETWEEN " + BASE + " AND " + (BASE + 9)};
    private static HostUnderTest host;
    private static ReportFixture data;

    @BeforeAll
    static void start() throws Exception {
        // With no host running yet, the tables go in through a JDBC connection of its own built
        // from the system-property settings.
        HostDatabase database = new HostDatabase(HostSettings.fromSystemProperties());
        database.createHostTables();
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : INSTALL) {
                statement.execute(sql);
            }
        }
        // The fixture starts the licensed host only after the add-on tables exist; its host is
        // shared by every test here.
        data = ReportFixture.startLicensed(BASE, "RAO");
        host = data.host;
        // The sprint flags (started, closed) are CLOSED for A, ACTIVE for B and FUTURE for C, as
        // sprints() later asserts. The sprint and team fields store ids as strings; the account
        // field stores its id in numbervalue. That leaves one value per issue for the sprint and
        // team fields and one issue with an account.
        host.sql("INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES (" + data.id(1) + ", 'High " + BASE + "', '"
                        + HostUnderTest.ADMIN + "', 'project = RAO AND priority = " + data.name("High") + "')",
                "INSERT INTO \"AO_60DB71_RAPIDVIEW\" VALUES (" + data.id(1) + ", 'Board " + BASE + "', " + data.id(1) + ")",
                "INSERT INTO \"AO_60DB71_SPRINT\" (\"ID\", \"NAME\", \"RAPID_VIEW_ID\", \"STARTED\", \"CLOSED\", \"SEQUENCE\") VALUES"
                        + " (" + data.id(1) + ", 'Sprint A " + BASE + "', " + data.id(1) + ", true, true, 1), (" + data.id(2) + ", 'Sprint B " + BASE + "', "
                        + data.id(1) + ", true, false, 2), (" + data.id(3) + ", 'Sprint C " + BASE + "', " + data.id(1) + ", false, false, 3)",
                "INSERT INTO \"AO_AEFED0_TEAM_V2\" VALUES (" + data.id(1) + ", 'Red " + BASE + "'), (" + data.id(2) + ", 'Blue " + BASE + "')",
                "INSERT INTO \"AO_C3C6E8_ACCOUNT_V1\" VALUES (" + data.id(1) + ", 'Acme " + BASE + "')",
                "INSERT INTO customfield (id, customfieldtypekey, cfname) VALUES (" + data.id(1) + ", 'com.pyxis.greenhopper.jira:gh-sprint', 'Sprint "
                        + BASE + "'), (" + data.id(2) + ", 'com.tempoplugin.tempo-teams:team.customfield', 'Team " + BASE + "'), (" + data.id(3)
                        + ", 'com.tempoplugin.tempo-accounts:accounts.customfield', 'Account " + BASE + "')",
                "INSERT INTO customfieldvalue (id, issue, customfield, stringvalue, numbervalue) VALUES"
                        + " (" + data.id(1) + ", " + data.id(1) + ", " + data.id(1) + ", '" + data.id(1) + "', NULL),"
                        + " (" + data.id(2) + ", " + data.id(2) + ", " + data.id(1) + ", '" + data.id(2) + "', NULL),"
                        + " (" + data.id(3) + ", " + data.id(1) + ", " + data.id(2) + ", '" + data.id(1) + "', NULL),"
                        + " (" + data.id(4) + ", " + data.id(3) + ", " + data.id(2) + ", '" + data.id(2) + "', NULL),"
                        + " (" + data.id(5) + ", " + data.id(2) + ", " + data.id(3) + ", NULL, " + data.id(1) + ")");
        data.data.buildAll(BASE + 1);
    }

    @AfterAll
    static void stop() throws Exception {
        // The tables are dropped in try so that the fixture is stopped in finally even if the drop
        // fails.
        try {
            host.sql(DROP);
        } finally {
            data.stop();
        }
    }

    private static <T> T bean(Class<T> type) {
        return host.handle().getContext().getBean(type);
    }

    /** The names and states of the sprints whose name holds the base, from the component the customizers ask. */
    private static List<String> sprints(boolean excludeCompleted) throws Exception {
        // The sprints are read as the host's ADMIN.
        AppUser admin = AppUser.toAppUser(bean(UserManager.class).getUserByName(HostUnderTest.ADMIN));
        List<String> sprints = new ArrayList<>();
        // The BASE text is passed as the search string, so only the sprints seeded here, whose
        // names hold it, are returned.
        for (Sprint sprint : bean(JiraAgileProxy.class).getSprints(admin, String.valueOf(BASE), 10, excludeCompleted)) {
            // readField with forceAccess true reads the Sprint's private name and state fields.
            sprints.add(FieldUtils.readField(sprint, "name", true) + " " + FieldUtils.readField(sprint, "state", true));
        }
        return sprints;
    }

    private static String boards() throws Exception {
        // The superbar options for the search term Board, page 1, come back as JSON text so that
        // tests can check substrings of entries.
        return read(host.get(REST + "/report/reportKey.issuesTableReport/config/superbar?searchTerm=Board&page=1", HostUnderTest.ADMIN))
                .get("options").toString();
    }

    /** The report's rows as "value=issues" of the grouping (the base left out). */
    private static String grouped(String grouping) throws Exception {
        // Each row's values are joined with '=' and " BASE" is removed, so a row with values
        // "Sprint A 964000" and "1" becomes "Sprint A=1".
        return table(data.run("reportKey.currentIssueValuesReport", "jql=project = RAO", "masterControlRequiredGrouping=" + grouping)).stream()
                .map(row -> String.join("=", row.values()).replace(" " + BASE, "")).collect(Collectors.toList()).toString();
    }

    @Test
    void theReportsOfferTheBoardsSprintsTeamsAndAccountsOfTheAddOns() throws Exception {
        // a board: its issues are those of its saved filter
        assertTrue(boards().contains("{\"id\":\"%b%" + data.id(1) + "\",\"text\":\"Board " + BASE + "\""), boards());
        // The board option's id is "%b%" plus the board id; used as the jql it selects the issues
        // of the board's saved filter, which adds priority High to project RAO.
        assertEquals(List.of("RAO-1", "RAO-2"), table(data.run("reportKey.issuesTableReport", "jql=%b%" + data.id(1))).stream()
                .map(row -> row.get("Issue key")).collect(Collectors.toList()));
        // sprints, with or without the completed ones
        assertEquals(List.of("Sprint B " + BASE + " ACTIVE", "Sprint C " + BASE + " FUTURE"), sprints(true));
        // Sprint A has closed true, so it is left out when completed sprints are excluded and
        // listed as CLOSED here.
        assertEquals(List.of("Sprint A " + BASE + " CLOSED", "Sprint B " + BASE + " ACTIVE", "Sprint C " + BASE + " FUTURE"), sprints(false));
        // the sprint, team and account fields group the issues by the names in the add-ons' tables
        assertEquals("[None=1, Sprint A=1, Sprint B=1]", grouped("grouping.CF" + data.id(1)));
        assertEquals("[None=1, Blue=1, Red=1]", grouped("grouping.CF" + data.id(2)));
        // Only one issue has an account value, so the other two fall into None.
        assertEquals("[None=2, Acme=1]", grouped("grouping.CF" + data.id(3)));
    }

    @Test
    void theAddOnsArePresentWhileTheirTablesExistAndTempoFromItsSupportedVersions() throws Exception {
        TempoHelper tempo = bean(TempoHelper.class);
        assertTrue(tempo.isTempoTeamsSupported() && tempo.isTempoAccountsSupported());
        // Recording 2.7.2 for Tempo Teams makes it unsupported. The finally restores 2.8.0 so the
        // rest of this test and the other tests see the supported version.
        host.sql("UPDATE pluginversion SET pluginversion = '2.7.2' WHERE id = " + (BASE + 1));
        try {
            assertFalse(tempo.isTempoTeamsSupported());
        } finally {
            host.sql("UPDATE pluginversion SET pluginversion = '2.8.0' WHERE id = " + (BASE + 1));
        }
        // Renaming instead of dropping keeps the rows, so renaming back brings the same board and
        // sprints again.
        String[] tables = {"AO_60DB71_RAPIDVIEW", "AO_60DB71_SPRINT", "AO_AEFED0_TEAM_V2", "AO_C3C6E8_ACCOUNT_V1"};
        for (String table : tables) {
            host.sql("ALTER TABLE \"" + table + "\" RENAME TO \"X" + table + "\"");
        }
        try {
            // With the tables renamed, no "%b%" board option is offered, no sprint is found, and
            // neither Tempo add-on counts as supported.
            assertFalse(boards().contains("%b%"), boards());
            assertEquals(List.of(), sprints(false));
            assertFalse(tempo.isTempoTeamsSupported() || tempo.isTempoAccountsSupported());
        } finally {
            for (String table : tables) {
                host.sql("ALTER TABLE \"X" + table + "\" RENAME TO \"" + table + "\"");
            }
        }
        // The board returns once the tables are back, so presence follows the tables on each call
        // rather than being fixed at start-up.
        assertTrue(boards().contains("%b%" + data.id(1)), boards());
    }
}
