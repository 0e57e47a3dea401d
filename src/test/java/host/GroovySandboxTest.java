/*
 * An integration test that runs customizer scripts through the host's GroovyManager and checks
 * what the sandbox lets through, what it refuses, the time limit, the script cache and which users
 * bypass the sandbox. The sandbox settings are system properties, set before the host starts and
 * cleared after it closes. run() builds a customizer context for the script and executes it as one
 * user on behalf of an owner. Tests read the values the script persisted through the returned Run,
 * or catch the exception the execution throws.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.syverix.dataplane.CustomizerScriptResult;
import com.syverix.dataplane.FlatCurrentReport;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerManager;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.groovy.GroovyManager;
import com.syverix.dataplane.groovy.GroovyScriptException;
import com.syverix.dataplane.groovy.GroovyScriptSecurityException;
import com.syverix.dataplane.groovy.GroovyScriptTimeoutException;
import com.syverix.dataplane.util.AppUserManager;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sandbox of customizer scripts, through the GroovyManager the host creates: the plug-in's
 * settings give a 1 s time limit, let java.util.UUID into the sandbox and exempt the administrators.
 */
class GroovySandboxTest {
    /**
     * Flat key, value pairs, read two at a time by start() and stop().
     */
    private static final String[] SETTINGS = {"com.syverix.dataplane.groovy.sandbox.timeout", "1",
        "com.syverix.dataplane.groovy.sandbox.classes", "java.util.UUID",
        "com.syverix.dataplane.groovy.sandbox.disableForGroups", HostUnderTest.ADMINS};
    private static HostUnderTest host;

    @BeforeAll
    static void start() throws Exception {
        // Set before HostUnderTest.start(), so they are in place when the host is created.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
        host = HostUnderTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared so that test classes that start a host later in the same JVM do not inherit the
        // sandbox settings.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
        host.close();
    }

    /** Runs a customizer script as the user, owned by the owner; the script's persisted values. */
    private static Run run(String user, String owner, String script) {
        // Looks up the user and the owner by name and builds a context for the script over an
        // empty FlatCurrentReport. Any exception from executeCustomizerScript passes through
        // unchanged, which the assertThrows calls rely on.
        AppUserManager users = host.handle().getContext().getBean(AppUserManager.class);
        CustomizerContext context = host.handle().getContext().getBean(CustomizerManager.class)
                .createCustomizerContext(new FlatCurrentReport(), null, script, null, "", null);
        CustomizerScriptResult result = host.handle().getContext().getBean(GroovyManager.class).executeCustomizerScript(
                users.getUserByUserName(user), users.getUserByUserName(owner), context.getReportCustomizer(), new HashMap<>(),
                context.getGroovyScriptTiming(), host.handle().getContext().getBean(I18nResolver.class), script, context);
        return new Run(result, context);
    }

    /**
     * value() returns what the script stored with setPersistedValue, read from the context's
     * report customizer.
     */
    private record Run(CustomizerScriptResult result, CustomizerContext context) {
        Object value(String key) {
            return context.getReportCustomizer().getPersistedValue(key);
        }
    }

    @Test
    void allowedCallsRunInTheSandboxWithTheClassesOfTheSettingAndTheAnnotatedClasses() {
        // java.util.UUID is allowed only by the classes setting. Its string form has 36
        // characters, hence the 36 in the list.
        Run run = run(HostUnderTest.USER, HostUnderTest.USER, "def l = new ArrayList(); for (s in ['abc']) { l.add(s.toUpperCase()) };"
                + " l.add(java.util.UUID.randomUUID().toString().length());"
                + " try { throw new CustomizerUserVisibleException('caught') } catch (e) { l.add(e.message) }; setPersistedValue('out', l)");
        // USER is not in the exempt group, so the script ran sandboxed.
        assertTrue(run.result().isSandboxed());
        assertEquals(List.of("ABC", 36, "caught"), run.value("out"));

        // CustomizerUserVisibleException is let in (and imported) by its @GroovySandboxAccessible, found in the plug-in's bundle
        CustomizerUserVisibleException refusal = assertThrows(CustomizerUserVisibleException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "throw new CustomizerUserVisibleException('Not for this project')"));
        assertTrue(refusal.getMessage().contains("Not for this project"), refusal.getMessage());
    }

    @Test
    void forbiddenCallsAreRefused() {
        String refused = "The customizer script was refused by the script sandbox";
        // System.exit is refused when the call is made, as "at runtime" in the message shows.
        GroovyScriptSecurityException exit = assertThrows(GroovyScriptSecurityException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "System.exit(1)"));
        assertTrue(exit.getMessage().startsWith(refused), exit.getMessage());
        assertTrue(exit.getMessage().contains("Access denied to restricted type at runtime: java.lang.System"), exit.getMessage());

        GroovyScriptSecurityException base64 = assertThrows(GroovyScriptSecurityException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "java.util.Base64.getEncoder()"));
        assertTrue(base64.getMessage().contains("restricted type at runtime: java.util.Base64"), base64.getMessage());

        GroovyScriptSecurityException subclass = assertThrows(GroovyScriptSecurityException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "class Worker extends Thread {}; 1"));
        assertTrue(subclass.getMessage().contains("may not declare a class (Worker) that subclasses the restricted type java.lang.Thread"),
                subclass.getMessage());

        // the supported Groovy environment has no String.execute (GroovyManager refuses to start otherwise)
        GroovyScriptException execute = assertThrows(GroovyScriptException.class,
                () -> run(HostUnderTest.ADMIN, HostUnderTest.ADMIN, "'ls'.execute()"));
        assertTrue(execute.getMessage().contains("No signature of method: java.lang.String.execute()"), execute.getMessage());

        // the scripts' base class refuses printing and evaluating, with or without the sandbox
        for (String script : new String[] {"println 'x'", "evaluate('1 + 1')"}) {
            GroovyScriptException refusal = assertThrows(GroovyScriptException.class, () -> run(HostUnderTest.ADMIN, HostUnderTest.ADMIN, script));
            assertTrue(refusal.getMessage().contains("This method is not permitted"), refusal.getMessage());
        }
    }

    @Test
    void onlyWhitelistedAnnotationsCompile() {
        GroovyScriptException memoized = assertThrows(GroovyScriptException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "@groovy.transform.Memoized def f() { 1 }; f()"));
        assertTrue(memoized.getMessage().contains("Access denied to restricted type: groovy.transform.Memoized - line 1 - column 1"),
                memoized.getMessage());

        // @Override is allowed, and the script's own toString() returns "x".
        assertEquals("x", run(HostUnderTest.USER, HostUnderTest.USER,
                "@Override String toString() { 'x' }; setPersistedValue('out', toString())").value("out"));
    }

    @Test
    void anEndlessLoopStopsAtTheTimeLimit() {
        long start = System.nanoTime();
        GroovyScriptTimeoutException timeout = assertThrows(GroovyScriptTimeoutException.class,
                () -> run(HostUnderTest.USER, HostUnderTest.USER, "while (true) { }"));
        // Integer division floors the time, so 1.4 s counts as 1. The run must last at least the 1
        // s limit and end well before 10 s.
        long seconds = (System.nanoTime() - start) / 1_000_000_000L;
        assertTrue(seconds >= 1 && seconds < 10, seconds + " s");
        assertTrue(timeout.getMessage().contains("The customizer script ran past its time limit"), timeout.getMessage());
    }

    @Test
    void compiledScriptsAreCachedBySourceAndSandbox() {
        String script = "setPersistedValue('class', getClass())";
        // The script class is used as the identity of the compiled script: the same source in the
        // same sandbox gives the same class object.
        Object compiled = run(HostUnderTest.USER, HostUnderTest.USER, script).value("class");
        assertSame(compiled, run(HostUnderTest.USER, HostUnderTest.USER, script).value("class"));
        // One extra space makes a different source, and ADMIN runs without the sandbox; either one
        // gives a new class.
        assertNotSame(compiled, run(HostUnderTest.USER, HostUnderTest.USER, script + " ").value("class"));
        assertNotSame(compiled, run(HostUnderTest.ADMIN, HostUnderTest.ADMIN, script).value("class"));
    }

    @Test
    void membersOfTheGroupsWithoutSandboxRunScriptsUnsandboxedAlsoAsOwners() {
        // Reading a system property is refused inside the sandbox, so this script only succeeds
        // unsandboxed.
        String script = "setPersistedValue('out', System.getProperty('java.version'))";
        Run admin = run(HostUnderTest.ADMIN, HostUnderTest.ADMIN, script);
        assertFalse(admin.result().isSandboxed());
        assertEquals(System.getProperty("java.version"), admin.value("out"));

        // a script the administrator owns runs unsandboxed for another user too
        assertFalse(run(HostUnderTest.USER, HostUnderTest.ADMIN, script).result().isSandboxed());
        // The same script owned and run by USER is refused.
        assertThrows(GroovyScriptSecurityException.class, () -> run(HostUnderTest.USER, HostUnderTest.USER, script));
    }
}
