/*
 * Starts one host for the class and checks over HTTP that the plug-in's web actions render their
 * pages, that the chart servlet serves files from the TempFileManager's directory, and that its
 * JQL function is registered with the host. No licence is installed, so the report directory shows
 * its licence refusal.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syverix.dataplane.report.drilldown.DrilldownJqlFunction;
import com.syverix.dataplane.util.TempFileManager;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's actions, servlets and JQL function, as the host joins them. */
class DataplaneWebTest {
    private static HostUnderTest host;

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void theReportDirectoryRendersTheLicenceRefusal() throws Exception {
        // Permitting the administrators' group first makes the licence, not group membership, the
        // cause of the forbidden page.
        assertEquals(200, host.postJson("/rest/dataplane/1.0/admin/groups", ADMIN, "[\"" + ADMINS + "\"]").statusCode());
        HttpResponse<String> page = host.get("/secure/DataplaneReportDirectory!default.jspa", ADMIN);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("id=\"forbidden\""), page.body());
        assertTrue(page.body().contains(host.text("com.syverix.dataplane.licensing.noLicenseInstalled")), page.body());
    }

    @Test
    void theAdminConfigurationRendersForAnAdministrator() throws Exception {
        // The administrator sees the configuration heading and settings; an anonymous caller gets
        // 401, and a plain user's page holds the forbidden element.
        HttpResponse<String> page = host.get("/secure/DataplaneAdminConfig.jspa", ADMIN);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Dataplane configuration</h1>"), page.body());
        assertTrue(page.body().contains("id=\"settings\""), page.body());
        assertEquals(401, host.get("/secure/DataplaneAdminConfig.jspa", null).statusCode());
        assertTrue(host.get("/secure/DataplaneAdminConfig.jspa", USER).body().contains("id=\"forbidden\""));
    }

    @Test
    void theChartServletSendsAChartOfTheTemporaryDirectory() throws Exception {
        File directory = host.handle().getContext().getBean(TempFileManager.class).getTempDirectory();
        // The file is written straight into the temp directory under a public- prefix with a
        // random UUID, so its name is unique on each run.
        File chart = new File(directory, "public-arsenale-dataplane-" + UUID.randomUUID() + ".png");
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(chart.toPath(), image);
        try {
            // The body must equal the written bytes exactly and come as image/png; a name with no
            // file in that directory gives 404.
            HttpResponse<byte[]> response = host.getBytes("/plugins/servlet/dataplane/chart?filename=" + chart.getName(), ADMIN);
            assertEquals(200, response.statusCode());
            assertEquals("image/png", response.headers().firstValue("Content-Type").orElse(""));
            assertArrayEquals(image, response.body());
            assertEquals(404, host.get("/plugins/servlet/dataplane/chart?filename=other.png", ADMIN).statusCode());
        } finally {
            // Deleted in finally so the file does not stay in the shared temp directory.
            Files.delete(chart.toPath());
        }
    }

    @Test
    void theJqlFunctionIsRegisteredForSearches() {
        // The function registered under dataplaneReport must be of exactly DrilldownJqlFunction's
        // class, not a subclass or wrapper.
        assertSame(DrilldownJqlFunction.class, HostJqlFunctions.get("dataplaneReport").getClass());
    }
}
