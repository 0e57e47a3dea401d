/*
 * Checks how ReportCalculatedValueManager computes a Groovy calculated value for each issue of a
 * report run, against a started host with two fixture issues. Each test builds a definition whose
 * script holder comes from GroovyManager. It then runs the definition through generate, which
 * prepares the inputs on a pooled connection and reads the FLOAT results back from the registry's
 * double buffer, keyed by issue id. Setup makes the fixture user current and shortens the
 * calculated-value sandbox time limit. Teardown clears that property, removes the fixture data and
 * closes the host. The scripts measure the issue key's length, so a change of issue number shows
 * up as a changed value.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.syverix.dataplane.CustomFieldRidRegistry;
import com.syverix.dataplane.DataValue;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportCalculatedValueHelper;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.groovy.GroovyCalculatedValueScript;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.groovy.GroovyScriptSecurityException;
import com.syverix.dataplane.report.generator.CalculatedValueDefinition;
import com.syverix.dataplane.report.generator.ReportCalculatedValueManager;
import com.syverix.dataplane.util.AppContextAutowire;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.DataColumnType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * Calculated values computed for the issues of a report by ReportCalculatedValueManager, as a report run
 * prepares and runs them: cached per issue, recomputed after an issue event.
 */
class CalculatedValuesTest {
    private static final long BASE = 976000;
    private HostUnderTest host;
    private HistoryFixture data;
    private ApplicationContext context;
    private AppUser user;

    @BeforeEach
    void start() throws Exception {
        // The short sandbox time limit lets the endless-loop script in the second test fail
        // quickly; it is set before the host starts and cleared in stop.
        System.setProperty("com.syverix.dataplane.groovy.sandbox.timeout.calculatedValues", "1");
        host = HostUnderTest.start();
        data = new HistoryFixture(host, BASE, "CVT");
        data.issue(BASE + 1, "1", "1", null, null, "2024-01-02 10:00");
        data.issue(BASE + 2, "1", "1", null, null, "2024-01-03 10:00");
        context = host.handle().getContext();
        // Scripts are prepared and run as this user, who is also made the current user.
        user = context.getBean(AppUserManager.class).getUserByUserName(HostUnderTest.USER);
        context.getBean(AppUserManager.class).setCurrentUser(user);
    }

    @AfterEach
    void stop() throws Exception {
        System.clearProperty("com.syverix.dataplane.groovy.sandbox.timeout.calculatedValues");
        // The host is closed even when removing the fixture data fails.
        try {
            data.cleanUp();
        } finally {
            host.close();
        }
    }

    /** Prepares the script as a report run does; runs it over the two issues: value by issue id. */
    private Map<Long, Object> generate(CalculatedValueDefinition definition) throws Exception {
        ReportCalculatedValueManager manager = context.getBean(ReportCalculatedValueManager.class);
        PooledConnection connection = context.getBean(ArsenaleConnectionFactory.class).getDefaultConnection();
        try {
            // No extra inputs are requested; the issue ids set next limit the run to exactly the
            // two fixture issues.
            ReportCalculatedValueHelper helper = manager.prepareCalculatedValueInputsObject(connection, Set.of());
            helper.setIssueIds(new HashSet<>(List.of(BASE + 1, BASE + 2)));
            CustomFieldRidRegistry registry = manager.generateCalculatedValues(new ReportContext2(context.getBean(AppContextAutowire.class), null, ""),
                    connection, helper, List.of(definition), new ReportRequestState(null, null, false, "cv-test", false), user);
            Map<Long, Object> values = new TreeMap<>();
            // A FLOAT calculated value lands in the double buffer, one entry per issue.
            for (DataValue value : registry.getRecordBuffer().get("double")) {
                values.put(value.getId(), value.getValue());
            }
            return values;
        } finally {
            // The connection goes back to the pool even when generation throws, as the failing
            // scripts in the second test make it do.
            connection.release();
        }
    }

    private CalculatedValueDefinition definition(String script) {
        // The display name is what the error messages checked in the second test quote.
        CalculatedValueDefinition definition = new CalculatedValueDefinition("cv" + BASE, "Key length", DataColumnType.FLOAT, script);
        definition.setHolder(context.getBean(GroovyManager.class).prepareCalculatedValueScript(GroovyCalculatedValueScript.class,
                Map.of(), script, user, user, context.getBean(I18nResolver.class)));
        return definition;
    }

    @Test
    void aValueIsComputedPerIssueCachedAndRecomputedAfterAnIssueEvent() throws Exception {
        CalculatedValueDefinition keyLength = definition("issue.key.length()");
        // Both keys are CVT- plus one digit, five characters long.
        assertEquals(Map.of(BASE + 1, 5.0, BASE + 2, 5.0), generate(keyLength));

        data.update("UPDATE jiraissue SET issuenum = 1001 WHERE id = ?", BASE + 1);
        // Changing the issue number directly in the database fires no issue event, so the cached
        // 5.0 is still returned.
        assertEquals(Map.of(BASE + 1, 5.0, BASE + 2, 5.0), generate(keyLength));

        host.handle().fireIssueEvent(BASE + 1, 2);
        // After the event, issue BASE + 1 is computed from its new key CVT-1001, of length 8.
        assertEquals(Map.of(BASE + 1, 8.0, BASE + 2, 5.0), generate(keyLength));

        // a script that asks not to be cached is run again on every report
        CalculatedValueDefinition uncached = definition("cacheResult(NEVER); issue.key.length() + 0.5");
        assertEquals(Map.of(BASE + 1, 8.5, BASE + 2, 5.5), generate(uncached));
        data.update("UPDATE jiraissue SET issuenum = 11 WHERE id = ?", BASE + 1);
        // With no event, the uncached script still sees the new number 11: CVT-11 is 6 characters,
        // and adding 0.5 gives 6.5.
        assertEquals(Map.of(BASE + 1, 6.5, BASE + 2, 5.5), generate(uncached));
    }

    @Test
    void refusedAndEndlessScriptsFailTheRunWithTheirMessages() {
        // A sandbox refusal reaches the caller as its own exception type, with a message naming
        // the calculated value.
        GroovyScriptSecurityException refused = assertThrows(GroovyScriptSecurityException.class,
                () -> generate(definition("System.exit(1)")));
        assertTrue(refused.getMessage().startsWith("The script of the calculated value Key length was refused by the script sandbox"),
                refused.getMessage());

        // A script stopped by the time limit arrives as a CustomizerException naming the value and
        // the issue key, with the sandbox's message inside.
        CustomizerException endless = assertThrows(CustomizerException.class, () -> generate(definition("while (true) { }; 1")));
        assertTrue(endless.getMessage().startsWith("Encountered an exception running a script for Calculated Value \"Key length\" on issue key CVT-"),
                endless.getMessage());
        assertTrue(endless.getMessage().contains("A calculated value script ran past its time limit"), endless.getMessage());
    }
}
