/*
 * Exports two saved reports from one host and imports them into a second host started on an empty
 * schema of its own. It then checks that each report's properties and option defaults match. A
 * temporary home enables export and import. The first host creates, records and exports the
 * reports, removes them and recreates the schema. The export files are moved into the import
 * folder. The second host previews, then imports. The finally block restores the system
 * properties, drops the schema and deletes the home.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USERS;
import static host.SavedReportsTest.REST;
import static host.SavedReportsTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

/** The data export, imported by a host whose database holds none of the plug-in's rows (a schema of its own). */
class DataExportImportTest {
    private static final String SCHEMA = "dp_test_import";
    private static final String[] COMPARED = {"name", "shortDescription", "ownerUsername", "reportKey", "createdDateSortable",
        "modifiedDateSortable", "sharing", "favorite"};

    @Test
    void exportThenImportIntoEmptyTablesGivesTheSameReports() throws Exception {
        // The connection settings are read before jira.jdbc.url is pointed at the new schema, so
        // cleanup later reaches the default schema.
        HostSettings settings = HostSettings.fromSystemProperties();
        Path home = Files.createTempDirectory("dp-export-home");
        Files.createDirectories(home.resolve("dataplane"));
        Files.writeString(home.resolve("dataplane/dataplane.properties"), "enableDataExport=true\nenableDataImport=true\n");
        // setProperty returns the former value, which is restored at the end.
        String formerHome = System.setProperty("jira.home", home.toString());
        String formerUrl = System.getProperty("jira.jdbc.url");
        Map<String, Map<String, String>> exported = new LinkedHashMap<>();
        try {
            try (HostUnderTest host = HostUnderTest.start()) {
                start(host);
                // One report is shared with a group and one with everyone, so both kinds of
                // sharing go through export and import.
                String shared = SavedReportsTest.create(host, ADMIN, "Exported to the group", "/g/" + USERS);
                String everyone = SavedReportsTest.create(host, ADMIN, "Exported to everyone", "%Everyone%");
                try {
                    // The properties are recorded before the reports are removed and are used as
                    // the expected values after import.
                    exported.put(shared, properties(host, shared));
                    exported.put(everyone, properties(host, everyone));
                    read(host.get(REST + "/admin/exportData", ADMIN));
                } finally {
                    // The finally block removes the reports even when the export fails.
                    host.sql(SavedReportsTest.removeReport(shared));
                    host.sql(SavedReportsTest.removeReport(everyone));
                }
                // Dropping and creating the schema through the first host gives the second host a
                // schema that holds none of the plug-in's rows.
                host.sql("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE", "CREATE SCHEMA " + SCHEMA);
            }
            // Only files with this name prefix are moved from the export folder to the import
            // folder.
            for (File export : home.resolve("export").toFile().listFiles((dir, name) -> name.startsWith("arsenale-dataplane-data-"))) {
                Files.move(export.toPath(), home.resolve("import").resolve(export.getName()));
            }

            // The second host's connection URL names the new schema as its current schema.
            System.setProperty("jira.jdbc.url", settings.getJdbcUrl() + "?currentSchema=" + SCHEMA);
            try (HostUnderTest empty = HostUnderTest.start()) {
                start(empty);
                read(empty.get(REST + "/admin/importData?all=true", ADMIN));
                // An import without import=true is only a preview, so no report may appear yet.
                assertFalse(empty.get(REST + "/report?type=all", ADMIN).body().contains("Exported to"), "a preview imports nothing");
                read(empty.get(REST + "/admin/importData?all=true&import=true", ADMIN));
                for (String id : exported.keySet()) {
                    assertEquals(exported.get(id), properties(empty, id));
                }
            }
        } finally {
            // Cleanup restores the URL and removes the licence before it drops the schema through
            // a direct connection. The home is deleted last.
            restore("jira.jdbc.url", formerUrl);
            HostLicences.installForTest(null);
            try (Connection connection = DriverManager.getConnection(settings.getJdbcUrl(), settings.getJdbcUser(), settings.getJdbcPassword());
                 Statement sql = connection.createStatement()) {
                sql.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
            }
            restore("jira.home", formerHome);
            try (Stream<Path> files = Files.walk(home)) {
                // Paths are deleted in reverse order, so each folder's files go before the folder
                // itself.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void restore(String property, String former) {
        // A null former value means the property was unset, so it is cleared rather than set.
        if (former == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, former);
        }
    }

    private static void start(HostUnderTest host) throws Exception {
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        read(host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\",\"" + USERS + "\"]"));
    }

    /** The saved report's properties and saved options, as its owner loads them. */
    private static Map<String, String> properties(HostUnderTest host, String id) throws Exception {
        JsonNode properties = read(host.get(REST + "/report/" + id, ADMIN)).get("reportProperties");
        Map<String, String> compared = new LinkedHashMap<>();
        for (String field : COMPARED) {
            // Each value is compared as its JSON text, so quoting and nesting count.
            compared.put(field, properties.get(field).toString());
        }
        for (JsonNode option : read(host.get(REST + "/report/" + id + "/config", ADMIN)).get("configOptions")) {
            // Each saved option adds its default value under the option key, after the fixed
            // properties.
            compared.put(option.get("key").getTextValue(), option.get("defaultValue").toString());
        }
        return compared;
    }
}
