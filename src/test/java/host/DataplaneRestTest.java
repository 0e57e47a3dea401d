/*
 * Calls the plug-in's REST routes over HTTP on one host shared by the class, as the administrator,
 * as a plain user or anonymously (null user), and checks status codes, content type and bodies.
 * The tests expect no licence unless one installs TestLicence around its calls and removes it in
 * finally, so later tests again run without one. Refusal texts are looked up through host.text by
 * the plug-in's message keys rather than written out.
 */
package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.http.HttpResponse;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's REST module under /rest/dataplane/1.0, over HTTP. */
class DataplaneRestTest {
    /**
     * Base path of the REST module, used to build each request path below.
     */
    private static final String REST = "/rest/dataplane/1.0";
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
    void gadgetStartupAnswersJson() throws Exception {
        // The same route answers JSON to a signed-in caller and to an anonymous one; the
        // anonymousUser flag tells them apart.
        HttpResponse<String> signedIn = host.get(REST + "/gadget/startup", ADMIN);
        assertEquals(200, signedIn.statusCode());
        assertTrue(signedIn.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertTrue(signedIn.body().contains("\"anonymousUser\":false"), signedIn.body());
        assertTrue(host.get(REST + "/gadget/startup", null).body().contains("\"anonymousUser\":true"));
    }

    @Test
    void breedsAnswerTheMatchingOptions() throws Exception {
        // The term te must select Airedale Terrier and leave out Beagle.
        HttpResponse<String> breeds = host.get(REST + "/animals/breeds?searchTerm=te&page=1", ADMIN);
        assertEquals(200, breeds.statusCode());
        assertTrue(breeds.body().contains("Airedale Terrier"), breeds.body());
        assertFalse(breeds.body().contains("Beagle"), breeds.body());
    }

    @Test
    void aLicenceCheckedRouteIsRefusedWithoutALicenceAndAnswersBehindOne() throws Exception {
        // The same request is made before and after the licence is installed, so only the licence
        // differs between the 403 and the 200.
        HttpResponse<String> refused = host.get(REST + "/report/cancel?sessionUuid=none", ADMIN);
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains(host.text("com.syverix.dataplane.licensing.noLicenseInstalled")), refused.body());

        HostLicences.installForTest(new TestLicence());
        try {
            HttpResponse<String> answered = host.get(REST + "/report/cancel?sessionUuid=none", ADMIN);
            assertEquals(200, answered.statusCode(), answered.body());
            assertFalse(answered.body().contains(host.text("com.syverix.dataplane.licensing.noLicenseInstalled")), answered.body());
        } finally {
            // Removing the licence in finally keeps it from reaching the other tests on the shared
            // host.
            HostLicences.installForTest(null);
        }
    }

    @Test
    void theReportsOfAPermittedUserAreRefusedWithoutALicence() throws Exception {
        // Permits the administrators' group first, so the 403 below comes from the licence check
        // and not from group permission.
        assertEquals(200, host.postJson(REST + "/admin/groups", ADMIN, "[\"" + ADMINS + "\"]").statusCode());
        HttpResponse<String> refused = host.get(REST + "/report", ADMIN);
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains(host.text("com.syverix.dataplane.licensing.noLicenseInstalled")), refused.body());
    }

    @Test
    void adminRoutesAreForAdministrators() throws Exception {
        // A signed-in non-admin gets 403 with the must-be-administrator message, an anonymous
        // caller gets 401, and the administrator gets 200.
        HttpResponse<String> refused = host.get(REST + "/admin/controls", USER);
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains(host.text("com.syverix.dataplane.error.must-be-administrator")), refused.body());
        assertEquals(401, host.get(REST + "/admin/controls", null).statusCode());
        assertEquals(200, host.get(REST + "/admin/controls", ADMIN).statusCode());
    }

    /** A valid commercial licence, bought a month ago. */
    static final class TestLicence implements PluginLicense {
        /**
         * Type returned by getLicenseType; COMMERCIAL is its only constant.
         */
        enum Type { COMMERCIAL }

        /**
         * Fixed once per instance at one month before its creation, and used as the purchase date,
         * as the creation date and, plus one year, as the maintenance expiry.
         */
        private final DateTime bought = new DateTime().minusMonths(1);

        @Override
        public boolean isEvaluation() {
            // Together with getError and getExpiryDate both answering none, this describes a
            // licence with no error and no expiry.
            return false;
        }

        @Override
        public Option<LicenseError> getError() {
            return Option.none();
        }

        @Override
        public DateTime getPurchaseDate() {
            return bought;
        }

        @Override
        public DateTime getCreationDate() {
            return bought;
        }

        @Override
        public Option<DateTime> getExpiryDate() {
            return Option.none();
        }

        @Override
        public Option<DateTime> getMaintenanceExpiryDate() {
            // With the purchase a month back, maintenance runs about eleven months past now.
            return Option.some(bought.plusYears(1));
        }

        @Override
        public Option<String> getSupportEntitlementNumber() {
            return Option.some("SEN-TEST");
        }

        @Override
        public Organization getOrganization() {
            // Organization is written as a lambda, so it has a single abstract method, which
            // answers the name.
            return () -> "Test organisation";
        }

        @Override
        public Enum<?> getLicenseType() {
            return Type.COMMERCIAL;
        }
    }
}
