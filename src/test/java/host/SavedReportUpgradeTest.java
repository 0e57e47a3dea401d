/*
 * Writes five saved reports in the older XStream option form straight into the host database, sets
 * the saved-reports version to 1 and the ActiveObjects model version to 6, then starts the host so
 * that enabling the plug-in upgrades them. The checks read each report's rewritten options back by
 * GUID and compare them with what each step from 1 to 8 is expected to add or rewrite. One JDBC
 * connection and statement serve the setup, the checks and the cleanup. The snapshot taken first
 * is written back in the finally block, whether the assertions pass or not.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syverix.dataplane.ReportConfigOptionType;
import com.syverix.dataplane.ReportField;
import com.syverix.dataplane.report.data.view.DataViewFormat;
import com.syverix.dataplane.report.data.view.DataViewValuesType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Enabling the plug-in upgrades what older versions saved: each saved-report step on a report saved
 * in the form before it, and the ActiveObjects model from version 6.
 */
class SavedReportUpgradeTest {
    /**
     * Serves as both settingskey and settingname of the version row inserted below; the upgraded
     * row is expected to read 8.
     */
    private static final String VERSION = "com.syverix.dataplane.savedReportsVersion";
    /**
     * Group name put into both PERMITTED_GROUP and CUSTOMIZER_GROUP; after the model upgrade it
     * must remain only in PERMITTED_GROUP.
     */
    private static final String MARKER = "dp-test-upgrade-marker";
    /**
     * Group given global permission 0 below; it is expected among the customizer groups once they
     * are seeded again.
     */
    private static final String ADMINISTRATORS = "dp-test-upgrade-administrators";

    /** A saved report's options as XStream kept them: pairs of selection key and its values separated by "|". */
    private static String options(String... keysAndValues) {
        // Arguments come in key/value pairs, and an odd count fails at i + 1; e.g. ("jql",
        // "%p%DPUPG|status = Done") yields one reportConfigSelection with key jql and the two
        // strings %p%DPUPG and status = Done; no arguments yield "<list></list>". Nothing is
        // XML-escaped.
        StringBuilder xml = new StringBuilder("<list>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<reportConfigSelection><key>").append(keysAndValues[i]).append("</key><selectedValue>");
            // The bar is escaped because split takes a regular expression; a value without a bar
            // gives a single string.
            for (String value : keysAndValues[i + 1].split("\\|")) {
                xml.append("<string>").append(value).append("</string>");
            }
            xml.append("</selectedValue><extraParameters/></reportConfigSelection>");
        }
        return xml.append("</list>").toString();
    }

    @Test
    void enablingThePluginRunsEachUpgradeStepOnTheReportsSavedBeforeIt() throws Exception {
        // The host is started and closed once before the database is touched, so the upgrade
        // checked below comes from the second start inside the try.
        HostUnderTest.start().close();
        HostSettings settings = HostSettings.fromSystemProperties();
        // Insertion order fixes the indexes used by the assertions: 0 issue statuses, 1 closure
        // time, 2 current issue values, 3 time in status, 4 entering status; ids is filled in the
        // same order.
        Map<String, String> saved = new LinkedHashMap<>();
        saved.put("reportKey.issueStatusesReport", options(ReportConfigOptionType.REPORTER_REPORT_KEY.getOptionKey(),
                ReportField.statusGrouping.getKey() + "|grouping.kept"));
        saved.put("reportKey.closureTimeReport", options("masterControlMetaTimePeriod", "com.syverix.dataplane.timePeriod.custom"));
        saved.put("reportKey.currentIssueValuesReport", options("masterControlGroupings", ReportField.statusGrouping.getDisplayKey().getKey()));
        saved.put("reportKey.timeInStatusReport", options("jql", "%p%DPUPG|status = Done", "includeStatus", "1"));
        // No options at all, so the 7 to 8 step's chart and values types are all this report can
        // gain.
        saved.put("reportKey.issuesEnteringStatusByDateReport", options());
        List<String> ids = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(settings.getJdbcUrl(), settings.getJdbcUser(), settings.getJdbcPassword());
             Statement sql = connection.createStatement()) {
            // the upgrades run over the whole database: what they rewrite is put back, so that no other report is upgraded again
            List<String> formerVersion = query(sql, "SELECT settingvalue FROM pluginsetting WHERE settingname = '" + VERSION + "'");
            // Options of every report already saved, keyed by GUID, written back in the finally
            // block because the upgrades rewrite them too.
            Map<String, String> otherReports = new LinkedHashMap<>();
            try (ResultSet rs = sql.executeQuery("SELECT \"GUID\", \"OPTIONS\" FROM \"SAVED_REPORT_RECORD\"")) {
                while (rs.next()) {
                    otherReports.put(rs.getString(1), rs.getString(2));
                }
            }
            // Only the first row is restored later, and get(0) fails if the setting is absent.
            List<String> formerModel = query(sql, "SELECT settingvalue FROM pluginsetting WHERE settingname = 'AO_MODEL_VERSION'");
            List<String> customizerGroups = query(sql, "SELECT \"NAME\" FROM \"CUSTOMIZER_GROUP\"");
            List<String> calculatedValuesGroups = query(sql, "SELECT \"NAME\" FROM \"CALCVAL_GROUP\"");
            try {
                // Clears any row with this id first so the insert below cannot collide with one
                // left behind.
                sql.execute("DELETE FROM project WHERE id = 990301");
                // Key DPUPG is the project named in the time-in-status report's "%p%DPUPG" search,
                // which the 4 to 5 step should turn into "%p%990301".
                sql.execute("INSERT INTO project (id, pname, pkey) VALUES (990301, 'Upgraded', 'DPUPG')");
                sql.execute("INSERT INTO \"PERMITTED_GROUP\" (\"NAME\") VALUES ('" + MARKER + "')");
                sql.execute("INSERT INTO \"CUSTOMIZER_GROUP\" (\"NAME\") VALUES ('" + MARKER + "')");
                sql.execute("INSERT INTO globalpermissionentry (permission, group_id) VALUES (0, '" + ADMINISTRATORS + "')");
                // Model version 6 makes the ActiveObjects upgrade from 6 run at the next start.
                sql.execute("UPDATE pluginsetting SET settingvalue = '6' WHERE settingskey = 'com.syverix.dataplane' AND settingname = 'AO_MODEL_VERSION'");
                sql.execute("DELETE FROM pluginsetting WHERE settingname = '" + VERSION + "'");
                // A version of 1 makes every saved-report step from 1 to 8 run.
                sql.execute("INSERT INTO pluginsetting (settingskey, settingname, settingvalue) VALUES ('" + VERSION + "', '" + VERSION + "', '1')");
                for (Map.Entry<String, String> report : saved.entrySet()) {
                    ids.add(UUID.randomUUID().toString());
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"SAVED_REPORT_RECORD\" (\"GUID\", \"REPORT_KEY\", \"NAME\","
                            + " \"OWNER\", \"CREATED_DATE\", \"MODIFIED_DATE\", \"OPTIONS\") VALUES (?, ?, 'Saved long ago', ?, now(), now(), ?)")) {
                        insert.setString(1, ids.get(ids.size() - 1));
                        insert.setString(2, report.getKey());
                        insert.setString(3, ADMIN);
                        insert.setString(4, report.getValue());
                        insert.executeUpdate();
                    }
                }

                // This start runs the upgrades; the try-with-resources closes the host before the
                // outer finally cleans up.
                try (HostUnderTest host = HostUnderTest.start()) {
                    List<String> upgraded = new ArrayList<>();
                    for (String id : ids) {
                        // One row per GUID, so get(0) is the upgraded options of that report.
                        upgraded.add(query(sql, "SELECT \"OPTIONS\" FROM \"SAVED_REPORT_RECORD\" WHERE \"GUID\" = '" + id + "'").get(0));
                    }
                    // 1 to 2: the obsolete grouping of the report is removed
                    assertFalse(upgraded.get(0).contains(ReportField.statusGrouping.getKey()), upgraded.get(0));
                    assertTrue(upgraded.get(0).contains("<string>grouping.kept</string>"), upgraded.get(0));
                    // 2 to 3: a time period gets its "include current" control
                    assertTrue(upgraded.get(1).contains("<key>masterControlMetaTimePeriodIncludeCurrent</key>"), upgraded.get(1));
                    // 3 to 4: a grouping saved by its display name is saved by its key
                    assertTrue(upgraded.get(2).contains("<string>" + ReportField.statusGrouping.getKey() + "</string>"), upgraded.get(2));
                    // 4 to 5: a project of the search is saved by its id
                    assertTrue(upgraded.get(3).contains("<string>status = Done</string><string>%p%990301</string>"), upgraded.get(3));
                    // 5 to 6: every report gets the descriptions control
                    assertTrue(upgraded.stream().allMatch(options -> options.contains("<key>includeDescriptions</key>")), upgraded.toString());
                    // 6 to 7: the status filter becomes an "include" filter
                    assertTrue(upgraded.get(3).matches(".*<key>includeStatus</key>.*<string>radioButtonValue</string>.*<string>inc</string>.*"),
                            upgraded.get(3));
                    // 7 to 8: the entering-status report gets its chart and values types
                    assertTrue(upgraded.get(4).contains("<key>" + ReportConfigOptionType.CHART_TYPE_OPTION.getOptionKey() + "</key><selectedValue><string>"
                            + DataViewFormat.LINE_CHART.getKey() + "</string>"), upgraded.get(4));
                    assertTrue(upgraded.get(4).contains("<string>" + DataViewValuesType.CUMULATIVE.getKey() + "</string>"), upgraded.get(4));
                    // After the last step the saved-reports version row reads 8.
                    assertEquals(List.of("8"), query(sql, "SELECT settingvalue FROM pluginsetting WHERE settingname = '" + VERSION + "'"));

                    // the ActiveObjects model: from version 6 the customizer groups are seeded again, the permitted ones kept
                    assertEquals(List.of("8"), query(sql, "SELECT settingvalue FROM pluginsetting WHERE settingname = 'AO_MODEL_VERSION'"));
                    List<String> customizers = query(sql, "SELECT \"NAME\" FROM \"CUSTOMIZER_GROUP\"");
                    // Seeded again: the marker is gone and the group with global permission 0 is
                    // present.
                    assertTrue(customizers.contains(ADMINISTRATORS) && !customizers.contains(MARKER), customizers.toString());
                    assertTrue(query(sql, "SELECT \"NAME\" FROM \"PERMITTED_GROUP\"").contains(MARKER));
                }
            } finally {
                // Test rows go first, so that the restore loop below touches only reports that
                // existed before.
                for (String id : ids) {
                    sql.execute("DELETE FROM \"SAVED_REPORT_RECORD\" WHERE \"GUID\" = '" + id + "'");
                }
                sql.execute("DELETE FROM \"PERMITTED_GROUP\" WHERE \"NAME\" = '" + MARKER + "'");
                sql.execute("DELETE FROM project WHERE id = 990301");
                sql.execute("DELETE FROM globalpermissionentry WHERE group_id = '" + ADMINISTRATORS + "'");
                sql.execute("DELETE FROM pluginsetting WHERE settingname = '" + VERSION + "'");
                // If no version row existed beforehand the list is empty and none is inserted,
                // leaving the setting absent as it was.
                for (String version : formerVersion) {
                    sql.execute("INSERT INTO pluginsetting (settingskey, settingname, settingvalue) VALUES ('" + VERSION + "', '" + VERSION + "', '"
                            + version + "')");
                }
                try (PreparedStatement update = connection.prepareStatement("UPDATE \"SAVED_REPORT_RECORD\" SET \"OPTIONS\" = ? WHERE \"GUID\" = ?")) {
                    for (Map.Entry<String, String> report : otherReports.entrySet()) {
                        update.setString(1, report.getValue());
                        update.setString(2, report.getKey());
                        update.executeUpdate();
                    }
                }
                // Puts back the model version captured before it was forced to 6.
                sql.execute("UPDATE pluginsetting SET settingvalue = '" + formerModel.get(0) + "' WHERE settingskey = 'com.syverix.dataplane'"
                        + " AND settingname = 'AO_MODEL_VERSION'");
                // Both group tables are replaced wholesale with their captured names, undoing the
                // reseeding.
                restoreNames(sql, "CUSTOMIZER_GROUP", customizerGroups);
                restoreNames(sql, "CALCVAL_GROUP", calculatedValuesGroups);
            }
        }
    }

    /**
     * Empties the table, then inserts each name with its single quotes doubled for the SQL
     * literal, so O'Neil is written as 'O''Neil'.
     */
    private static void restoreNames(Statement sql, String table, List<String> names) throws Exception {
        sql.execute("DELETE FROM \"" + table + "\"");
        for (String name : names) {
            sql.execute("INSERT INTO \"" + table + "\" (\"NAME\") VALUES ('" + name.replace("'", "''") + "')");
        }
    }

    /**
     * Collects the first column of every row in result order; no rows gives an empty list.
     */
    private static List<String> query(Statement sql, String query) throws Exception {
        List<String> values = new ArrayList<>();
        try (ResultSet rs = sql.executeQuery(query)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }
}
