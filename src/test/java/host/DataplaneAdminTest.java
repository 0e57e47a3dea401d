/*
 * Starts one host on a fresh temporary Jira home, named through the jira.home system property,
 * installs a test licence, and drives the plug-in's admin REST routes as the administrator through
 * the post and control helpers. The tests cover group permissions, default sharing, debug logging,
 * property reloading, the data and support exports written under the home's export directory, and
 * the temporary file cleanup job. The home, the saved jira.home value and the host are static
 * state shared by all tests. start sets them up, and stop undoes them in reverse order.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static host.HostUnderTest.USERS;
import static host.SavedReportsTest.REST;
import static host.SavedReportsTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.syverix.dataplane.ao.entities.PermittedGroupEntity;
import com.syverix.dataplane.util.TempFileManager;
import com.syverix.dataplane.util.TempFileType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The administration routes under /rest/dataplane/1.0/admin and the temporary file cleanup, on a Jira home of their own. */
class DataplaneAdminTest {
    /**
     * Temporary Jira home made for this class; exported reads files under its export directory,
     * and stop deletes the whole tree.
     */
    private static Path home;
    /**
     * Value jira.home had before start, or null when it was unset, so stop can put it back or
     * clear it.
     */
    private static String formerHome;
    private static HostUnderTest host;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("dp-admin-home");
        // Set before HostUnderTest.start so the home is in place when the host starts; setProperty
        // returns the prior value, which is kept in formerHome.
        formerHome = System.setProperty("jira.home", home.toString());
        host = HostUnderTest.start();
        // Licence installed for the whole class so licence-checked routes such as /report can
        // answer; stop removes it again by passing null.
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
    }

    @AfterAll
    static void stop() throws Exception {
        HostLicences.installForTest(null);
        // The finally restores jira.home and deletes the home even when closing the host throws.
        try {
            host.close();
        } finally {
            if (formerHome == null) {
                System.clearProperty("jira.home");
            } else {
                System.setProperty("jira.home", formerHome);
            }
            try (Stream<Path> files = Files.walk(home)) {
                // Reverse order puts children before their parents, so home/export/x is deleted
                // before home/export and that before home, and each directory is empty when
                // File.delete reaches it; failed deletes go unnoticed because the boolean result
                // is dropped.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Posts the JSON body to an admin route as the administrator and parses the response with
     * SavedReportsTest.read.
     */
    private static JsonNode post(String route, String json) throws Exception {
        return read(host.postJson(REST + "/admin/" + route, ADMIN, json));
    }

    /**
     * Fetches /admin/controls anew on each call, so the result reflects changes made just before,
     * and returns the entry whose key field matches; the test fails when none does.
     */
    private static JsonNode control(String key) throws Exception {
        for (JsonNode control : read(host.get(REST + "/admin/controls", ADMIN)).get("controls")) {
            if (control.get("key").getTextValue().equals(key)) {
                return control;
            }
        }
        throw new AssertionError("No control " + key);
    }

    /**
     * First file in the home's export directory whose name starts with the prefix, or null when
     * there is none; listFiles gives no order, so with several matches any one may come back.
     */
    private static File exported(String prefix) {
        File[] files = home.resolve("export").toFile().listFiles((dir, name) -> name.startsWith(prefix));
        return files.length == 0 ? null : files[0];
    }

    @Test
    void theGroupRoutesSetWhoMayUseReportsCustomizersAndCalculatedValues() throws Exception {
        // The reply echoes the stored group list; with only the administrators' group stored, a
        // plain user gets 403 from /report.
        assertEquals("[\"" + ADMINS + "\"]", post("groups", "[\"" + ADMINS + "\"]").get("groupList").toString());
        assertEquals(403, host.get(REST + "/report", USER).statusCode());
        // Adding the users' group lets USER reach /report.
        post("groups", "[\"" + ADMINS + "\",\"" + USERS + "\"]");
        assertEquals(200, host.get(REST + "/report", USER).statusCode());
        // A list naming a group the host does not know fails as a whole: success is false, and the
        // two groups stored before stay, counted directly through ActiveObjects.
        assertFalse(post("groups", "[\"" + ADMINS + "\",\"dp-no-such-group\"]").get("success").getBooleanValue());
        ActiveObjects stored = host.handle().getContext().getBean(ActiveObjects.class);
        assertEquals(2, stored.find(PermittedGroupEntity.class).length, "a list with an unknown group keeps the stored groups");

        // Customizer groups are replaced, not merged: after ADMINS and then USERS, the control
        // lists only USERS.
        post("customizerGroups", "[\"" + ADMINS + "\"]");
        assertEquals("[\"" + USERS + "\"]", post("customizerGroups", "[\"" + USERS + "\"]").get("groupList").toString());
        String customizers = control("customizerGroupControl").toString();
        assertTrue(customizers.contains(USERS) && !customizers.contains(ADMINS), customizers);
        assertTrue(post("calculatedValuesGroups", "[\"" + USERS + "\"]").get("success").getBooleanValue());
        assertFalse(post("calculatedValuesGroups", "[\"dp-no-such-group\"]").get("success").getBooleanValue());
        // A non-admin is refused the group route itself.
        assertEquals(403, host.postJson(REST + "/admin/groups", USER, "[\"" + USERS + "\"]").statusCode());
    }

    @Test
    void theMaintenanceRoutesAreForAdministratorsOnly() throws Exception {
        // Each maintenance route is called as USER and must answer 403.
        for (String route : new String[] {"rebuildDateTable", "reloadProperties", "clusterFailover"}) {
            assertEquals(403, host.get(REST + "/admin/" + route, USER).statusCode(), route);
        }
    }

    @Test
    void theDefaultSharingIsKeptAndOffered() throws Exception {
        // Sharing values carry a /g/ prefix before the group name; the saved list comes back as
        // the defaultValue of the defaultSharing control.
        assertTrue(post("defaultSharing", "[\"/g/" + USERS + "\"]").get("success").getBooleanValue());
        assertEquals("[\"/g/" + USERS + "\"]", control("defaultSharing").get("defaultValue").toString());
        // Searching the options for dp-test on page 1 must offer the users' group under the same
        // /g/ id.
        assertTrue(read(host.get(REST + "/admin/defaultSharingOptions?searchTerm=dp-test&page=1", ADMIN)).toString()
                .contains("\"id\":\"/g/" + USERS + "\""));
        // Resets the default to an empty list so it does not carry over to other tests on this
        // host.
        post("defaultSharing", "[]");
    }

    @Test
    void debugLoggingIsSwitchedOnAndOff() throws Exception {
        // On sets the plug-in package logger to DEBUG and the control reports it; off leaves the
        // level null, so log4j falls back to the parent logger's level.
        post("debugLogging", "true");
        assertEquals(Level.DEBUG, Logger.getLogger("com.syverix.dataplane").getLevel());
        assertEquals("[\"debugLoggingEnabled\"]", control("enableDebugLogging").get("defaultValue").toString());
        post("debugLogging", "false");
        assertNull(Logger.getLogger("com.syverix.dataplane").getLevel());
    }

    @Test
    void reloadedPropertiesOpenTheDataExport() throws Exception {
        // A saved report gives the export something to hold; finally removes its row with SQL even
        // when an assertion fails.
        String id = SavedReportsTest.create(host, ADMIN, "Exported report");
        try {
            // Before the properties file exists, the export answers success false.
            assertFalse(read(host.get(REST + "/admin/exportData", ADMIN)).get("success").getBooleanValue());
            Files.createDirectories(home.resolve("dataplane"));
            // Writing dataplane/dataplane.properties under the temporary home and then calling
            // reloadProperties, which answers the text true, turns the export on without
            // restarting the host.
            Files.writeString(home.resolve("dataplane/dataplane.properties"), "enableDataExport=true\n");
            assertEquals("true", host.get(REST + "/admin/reloadProperties", ADMIN).body());
            assertTrue(read(host.get(REST + "/admin/exportData", ADMIN)).get("success").getBooleanValue());
            // The export file is found by its name prefix and must hold the report's id and name
            // as XML elements.
            String export = Files.readString(exported("arsenale-dataplane-data-").toPath());
            assertTrue(export.contains("<id>" + id + "</id>"), export);
            assertTrue(export.contains("<name>Exported report</name>"), export);
        } finally {
            host.sql(SavedReportsTest.removeReport(id));
        }
    }

    @Test
    void theSupportExportWritesItsFile() throws Exception {
        // The support file must list counts labelled Saved Reports and Jira Issues and the running
        // JVM's java.version, read here from this JVM's own system property.
        assertTrue(read(host.get(REST + "/admin/exportSupportData", ADMIN)).get("success").getBooleanValue());
        String support = Files.readString(exported("arsenale-dataplane-support-").toPath());
        assertTrue(support.contains("Saved Reports: "), support);
        assertTrue(support.contains("Jira Issues: "), support);
        assertTrue(support.contains("Java Version: " + System.getProperty("java.version")), support);
    }

    @Test
    void theCleanupJobPurgesTheTemporaryFilesPastTheirTypesLifetime() throws Exception {
        TempFileManager files = host.handle().getContext().getBean(TempFileManager.class);
        // Both files are registered with the TempFileManager bean under different types, so the
        // cleanup job can treat them differently.
        File chart = files.createAndRegisterTempFileForDeletion(null, false, TempFileType.CHART, "dp-test-chart", ".png");
        File resultSet = files.createAndRegisterTempFileForDeletion(null, false, TempFileType.QUERY_RESULT_SET, "dp-test-qrs", ".xml");
        // A timeout of 0 for the chart type alone makes the new chart due at once, while the
        // result set keeps its type's lifetime; the property is set after the files exist and
        // cleared in finally.
        System.setProperty("com.syverix.dataplane.tempFilesTimeout.chart", "0");
        // runNow on the host's scheduler starts the cleanup job by its key right away, so the
        // checks below see its effect.
        try {
            ((HostPluginScheduler) host.handle().getContext().getBean(PluginScheduler.class)).runNow("com.syverix.dataplane.tempFileCleanupJob");
            assertFalse(chart.exists());
            assertTrue(resultSet.exists());
        } finally {
            System.clearProperty("com.syverix.dataplane.tempFilesTimeout.chart");
            // The result set outlives the job, so the test deletes it itself.
            Files.deleteIfExists(resultSet.toPath());
        }
    }
}
