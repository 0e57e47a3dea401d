/*
 * Exercises the saved-report REST routes against a host started once for the class, with a test
 * licence installed and the ADMINS and USERS groups posted before any test. Reports are created
 * through POST /report/config, then loaded, saved again, listed, edited, handed to another owner,
 * deleted and shared, each action checked through the routes as the owner or as USER. Each report
 * id made through the instance create is recorded and its rows are deleted after the test; the
 * project rows of the sharing test are removed once all tests have run. The static helpers build
 * the JSON selections by string concatenation.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static host.HostUnderTest.USERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Saved reports through the REST routes behind a test licence: the jobs, then the sharing rules. */
class SavedReportsTest {
    /**
     * Prefix of every REST route called here.
     */
    static final String REST = "/rest/dataplane/1.0";
    /**
     * Report key of every report created; the templates listing is matched against it.
     */
    static final String KEY = "reportKey.closureTimeReport";
    static final String PERIOD = "masterControlMetaTimePeriod";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static HostUnderTest host;
    /**
     * JUnit makes a new instance per test method by default, so this list holds only the current
     * test's reports.
     */
    private final List<String> reports = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
        // The licence is installed before the groups are posted, and the post must answer 200.
        HostLicences.installForTest(new DataplaneRestTest.TestLicence());
        assertEquals(200, host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\",\"" + USERS + "\"]").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        // Replaces the test licence with null before the projects are removed and the host closed.
        HostLicences.installForTest(null);
        // Permissions are deleted before the projects they refer to.
        host.sql("DELETE FROM projectpermission WHERE project_id IN (990201, 990202)", "DELETE FROM project WHERE id IN (990201, 990202)");
        host.close();
    }

    @AfterEach
    void removeReports() throws Exception {
        // host.sql receives the whole statement array for each report.
        for (String id : reports) {
            host.sql(removeReport(id));
        }
    }

    /** The statements that remove a saved report's rows (and the test users' collections left empty). */
    static String[] removeReport(String id) {
        // Subquery resolving the GUID to the record's internal ID for the permission and link
        // deletes.
        String record = "(SELECT \"ID\" FROM \"SAVED_REPORT_RECORD\" WHERE \"GUID\" = '" + id + "')";
        // Order matters: the permission and link rows are deleted while the record still exists
        // for the subquery, and the empty-collection delete runs last, after this report's links
        // are gone.
        return new String[] {
            "DELETE FROM \"SAVED_REPORT_PERM\" WHERE \"SAVED_REPORT_RECORD_ID\" IN " + record,
            "DELETE FROM \"REPORTCOLLECTIONLINK\" WHERE \"REPORT_ID\" IN " + record,
            "DELETE FROM \"RECENT_REPORT_RECORD\" WHERE \"GUID\" = '" + id + "'",
            "DELETE FROM \"SAVED_REPORT_RECORD\" WHERE \"GUID\" = '" + id + "'",
            "DELETE FROM \"REPORTCOLLECTION\" WHERE \"OWNER\" LIKE 'dp-test-%' AND \"ID\" NOT IN (SELECT \"REPORT_COLLECTION_ID\" FROM \"REPORTCOLLECTIONLINK\")",
        };
    }

    /**
     * e.g. ("sharing", "/g/a", "%Everyone%") gives
     * {"key":"sharing","selectedValue":["/g/a","%Everyone%"]}; no values give an empty array.
     * Values are not JSON-escaped.
     */
    static String selection(String key, String... values) {
        StringBuilder sb = new StringBuilder("{\"key\":\"" + key + "\",\"selectedValue\":[");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "\"" : ",\"").append(values[i]).append('"');
        }
        return sb.append("]}").toString();
    }

    /** Saves a new report of the user (POST /report/config) shared as given ("/g/group", "/p/KEY", "%Everyone%"). */
    static String create(HostUnderTest host, String user, String name, String... sharing) throws Exception {
        // Every report gets the description "<name> described", key KEY and favourite true; the
        // sharing selection is sent only when sharing values are given, and the only config option
        // is the custom time period.
        String body = "{\"reportPropertiesSelections\":[" + selection("name", name) + "," + selection("description", name + " described")
                + "," + selection("key", KEY) + "," + selection("isFavorite", "true")
                + (sharing.length > 0 ? "," + selection("sharing", sharing) : "") + "],"
                + "\"reportConfigOptionsSelections\":[" + selection(PERIOD, "com.syverix.dataplane.timePeriod.custom") + "]}";
        // read fails the test unless the response is 200, and the new id is taken from reportId.
        return read(host.postJson(REST + "/report/config", user, body)).get("reportId").getTextValue();
    }

    private String create(String user, String name, String... sharing) throws Exception {
        // The id is recorded before returning so that removeReports deletes it after the test.
        String id = create(host, user, name, sharing);
        reports.add(id);
        return id;
    }

    static JsonNode read(HttpResponse<String> response) throws Exception {
        // The body is the failure message, so an error response shows what the server returned.
        assertEquals(200, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static JsonNode properties(String id, String user) throws Exception {
        return read(host.get(REST + "/report/" + id, user)).get("reportProperties");
    }

    private static boolean listed(String type, String user, String id) throws Exception {
        for (JsonNode report : read(host.get(REST + "/report?type=" + type, user)).get("reportPropertiesList")) {
            // && binds tighter than ||, so a reportKey match counts only in the templates listing,
            // where id is a report key such as KEY.
            if (id.equals(report.get("id").getTextValue()) || id.equals(report.get("reportKey").getTextValue()) && type.equals("templates")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the status without asserting it, so refusals such as 403 can be checked.
     */
    private static int edit(String id, String user, String... selections) throws Exception {
        return host.send("PUT", REST + "/report/" + id + "/edit", user, "{\"configSelections\":[" + String.join(",", selections) + "]}")
                .statusCode();
    }

    @Test
    void aSavedReportIsLoadedWithItsOptions() throws Exception {
        String id = create(ADMIN, "Loaded report");
        // Returns on the first option whose key is PERIOD; reaching the end of the loop fails the
        // test.
        for (JsonNode option : read(host.get(REST + "/report/" + id + "/config", ADMIN)).get("configOptions")) {
            if (option.get("key").getTextValue().equals(PERIOD)) {
                assertEquals("com.syverix.dataplane.timePeriod.custom", option.get("defaultValue").get(0).getTextValue());
                return;
            }
        }
        throw new AssertionError("The loaded configuration has no " + PERIOD);
    }

    @Test
    void savingAReportReplacesItsNameAndOptions() throws Exception {
        String id = create(ADMIN, "Saved once");
        String body = "{\"reportPropertiesSelections\":[" + selection("name", "Saved twice") + "],"
                + "\"reportConfigOptionsSelections\":[" + selection(PERIOD, "com.syverix.dataplane.timePeriod.this.week") + "]}";
        // Saving over an existing report answers with the same reportId rather than a new one.
        assertEquals(id, read(host.send("PUT", REST + "/report/" + id + "/config", ADMIN, body)).get("reportId").getTextValue());
        assertEquals("Saved twice", properties(id, ADMIN).get("name").getTextValue());
        assertTrue(read(host.get(REST + "/report/" + id + "/config", ADMIN)).toString().contains("\"defaultValue\":[\"com.syverix.dataplane.timePeriod.this.week\"]"));
    }

    @Test
    void reportsAreListedByType() throws Exception {
        String id = create(ADMIN, "Listed report", "/g/" + USERS);
        // As owner, ADMIN sees the report under user and all but not others; USER, reached through
        // the shared group, sees it under others and gadget but not user.
        assertTrue(listed("templates", ADMIN, KEY));
        assertTrue(listed("all", ADMIN, id));
        assertTrue(listed("user", ADMIN, id));
        assertFalse(listed("others", ADMIN, id));
        assertTrue(listed("others", USER, id));
        assertFalse(listed("user", USER, id));
        assertTrue(listed("gadget", USER, id));
    }

    @Test
    void editingChangesNameDescriptionSharingAndFavourite() throws Exception {
        String id = create(ADMIN, "Before edit", "/g/" + USERS);
        // True because create always sends isFavorite true.
        assertTrue(properties(id, ADMIN).get("favorite").getBooleanValue());
        assertEquals(200, edit(id, ADMIN, selection("name", "After edit"), selection("description", "Edited"), selection("sharing", "%Everyone%"),
                selection("isFavorite", "false")));
        JsonNode edited = properties(id, ADMIN);
        assertEquals("After edit", edited.get("name").getTextValue());
        assertEquals("Edited", edited.get("shortDescription").getTextValue());
        assertEquals("[\"%Everyone%\"]", edited.get("sharing").get("groups").toString());
        assertFalse(edited.get("favorite").getBooleanValue());
    }

    @Test
    void theOwnerIsChangedByAnAdministratorAndTheAdminForm() throws Exception {
        String id = create(ADMIN, "Changing hands");
        String toUser = "{\"configSelections\":[" + selection("owner", USER) + "]}";
        // USER may not take over the report, but ADMIN may hand it to USER.
        assertEquals(403, host.send("PUT", REST + "/report/" + id + "/owner", USER, toUser).statusCode());
        read(host.send("PUT", REST + "/report/" + id + "/owner", ADMIN, toUser));
        assertTrue(listed("user", USER, id));
        // After the hand-over ADMIN, no longer the owner of an unshared report, gets 403 when
        // loading it.
        assertEquals(403, host.get(REST + "/report/" + id, ADMIN).statusCode());

        // The admin form with newOwner gives the report back to ADMIN, who can then load it again.
        read(host.get(REST + "/report/" + id + "/admin?newOwner=" + ADMIN, ADMIN));
        assertEquals(ADMIN, properties(id, ADMIN).get("ownerUsername").getTextValue());
    }

    @Test
    void deletingRemovesTheReportForItsOwnerOnly() throws Exception {
        String id = create(ADMIN, "Deleted report", "/g/" + USERS);
        // Group sharing lets USER see the report but not delete it.
        assertEquals(403, host.send("DELETE", REST + "/report/" + id, USER, null).statusCode());
        read(host.send("DELETE", REST + "/report/" + id, ADMIN, null));
        assertEquals(404, host.get(REST + "/report/" + id, ADMIN).statusCode());
        assertFalse(listed("all", USER, id));
    }

    @Test
    void loadedReportsAreTheRecentReportsOfTheMenu() throws Exception {
        String first = create(ADMIN, "Recent first");
        String second = create(ADMIN, "Recent second");
        // Loading the first report's config makes it a recent report; the menu is expected to show
        // it as dpReport-<id>-0 and to link the second through its run action.
        read(host.get(REST + "/report/" + first + "/config", ADMIN));
        String menu = host.get("/secure/DataplaneReportGuide!default.jspa", ADMIN).body();
        assertTrue(menu.contains("id=\"dpReport-" + first + "-0\""), menu);
        assertTrue(menu.contains("DataplaneReport!default.jspa?report=" + second + "&amp;action=run"), menu);
        // USER's menu does not list ADMIN's unshared report.
        assertFalse(host.get("/secure/DataplaneReportGuide!default.jspa", USER).body().contains("dpReport-" + first));
    }

    @Test
    void sharingLetsTheGroupProjectOrEveryoneViewButOnlyTheOwnerEdit() throws Exception {
        // Project 990201 grants permission 10 to USERS while 990202 grants nothing, so only
        // sharing by DPSHA reaches USER.
        host.sql("DELETE FROM projectpermission WHERE project_id IN (990201, 990202)", "DELETE FROM project WHERE id IN (990201, 990202)",
                "INSERT INTO project (id, pname, pkey) VALUES (990201, 'Shared', 'DPSHA'), (990202, 'Hidden', 'DPHID')",
                "INSERT INTO projectpermission (permission, project_id, group_id) VALUES (10, 990201, '" + USERS + "')");
        String unshared = create(ADMIN, "Unshared");
        String byGroup = create(ADMIN, "By group", "/g/" + USERS);
        String byOtherGroup = create(ADMIN, "By other group", "/g/" + ADMINS);
        // Given in lower case; the properties read at the end expect the key stored as DPSHA.
        String byProject = create(ADMIN, "By project", "/p/dpsha");
        String byHiddenProject = create(ADMIN, "By hidden project", "/p/DPHID");
        String byEveryone = create(ADMIN, "By everyone", "%Everyone%");

        String visible = host.get(REST + "/report?type=all", USER).body();
        // Unshared, shared with a group USER is not in, or shared with a project USER cannot
        // reach: each is refused and absent from USER's listing.
        for (String id : new String[] {unshared, byOtherGroup, byHiddenProject}) {
            assertEquals(403, host.get(REST + "/report/" + id, USER).statusCode(), id);
            assertFalse(visible.contains(id));
        }
        // Each of these is visible to USER without update access and refuses USER's edit, while
        // ADMIN keeps update access.
        for (String id : new String[] {byGroup, byProject, byEveryone}) {
            assertFalse(properties(id, USER).get("hasUpdateAccess").getBooleanValue());
            assertTrue(visible.contains(id));
            assertEquals(403, edit(id, USER, selection("name", "Taken over")));
            assertTrue(properties(id, ADMIN).get("hasUpdateAccess").getBooleanValue());
        }
        assertEquals("[\"DPSHA\"]", properties(byProject, USER).get("sharing").get("projects").toString());
    }
}
