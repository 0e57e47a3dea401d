package com.syverix.dataplane.groovy;

import com.syverix.dataplane.GroovySandboxFilter;
import com.syverix.dataplane.ScriptAccessRules;
import com.syverix.dataplane.GroovyScriptTiming;
import com.syverix.dataplane.SandboxedDelegatingScript;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.AnnotationWhitelistCustomizer;
import com.syverix.dataplane.FieldNameCollector;
import com.syverix.dataplane.CalculatedValueHolder;
import com.syverix.dataplane.CachedValue;
import com.syverix.dataplane.CustomizerScriptResult;
import com.syverix.dataplane.customizer.CustomizerContext;
import com.syverix.dataplane.customizer.CustomizerException;
import com.syverix.dataplane.customizer.CustomizerUserVisibleException;
import com.syverix.dataplane.customizer.ReportCustomizerImpl;
import com.syverix.dataplane.ReportContext2;
import com.syverix.dataplane.groovy.exceptions.DataplaneGroovyCannotSubclassRestrictedClassSecurityException;
import com.syverix.dataplane.util.AnnotationScanner;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.sal.api.message.I18nResolver;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.Script;
import groovy.transform.ThreadInterrupt;
import groovy.util.DelegatingScript;
import groovy.util.logging.Slf4j;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.PropertyExpression;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.customizers.ASTTransformationCustomizer;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.control.messages.ExceptionMessage;
import org.codehaus.groovy.control.messages.Message;
import org.codehaus.groovy.control.messages.SyntaxErrorMessage;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.kohsuke.groovy.sandbox.SandboxTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Manager wrapping Groovy loading and compilation operations. Initializes
 * Groovy and the sandbox, and loads permitted classes. The
 * {@link #executeCustomizerScript} and
 * {@link #prepareCalculatedValueScript} methods bind the input parameters to the
 * script context and compile the script.
 */
@Component
public class GroovyManager implements InitializingBean
{
    private static final Logger log =
        LoggerFactory.getLogger(GroovyManager.class);

    private AppPermissionsAndGroupsManager permissionsManager;
    private AnnotationScanner annotationScanner;
    private ConfigManager configManager;

    /** Default to sandbox enabled. */
    private boolean sandboxEnabled = true;

    /** Cache of compiled scripts, keyed by script hash. */
    private Map<String, SoftReference<CompiledScript>> scriptCache;

    /** System groups whose members should not have the sandbox enabled. */
    private Set<String> sandboxDisabledGroups;

    /** Maximum number of milliseconds to allow a customizer script to run. */
    private long scriptTimeoutMillis;

    /** Maximum number of milliseconds to allow a calculated value script to run. */
    private long calculatedValueTimeoutMillis;

    /**
     * Master {@link GroovyClassLoader}, used as the parent of the class
     * loaders created for each parsed script.
     */
    private GroovyClassLoader masterClassLoader;

    /** Groovy compiler configuration. */
    private CompilerConfiguration compilerConfiguration;

    /** The factory to create the class loader to load the Groovy class. */
    private GroovyClassLoaderFactory classLoaderFactory;

    /**
     * Classes annotated with {@link GroovySandboxAccessible}, which will be
     * made available in the sandbox.
     */
    private Set<Class<?>> sandboxAccessibleClasses;

    /**
     * Additional names of classes which should be permitted in the
     * Groovy sandbox. These are configured via system properties.
     */
    private Set<String> sandboxAllowedClassNames;

    /**
     * Annotation names permitted in the sandbox, taken from
     * {@code ScriptAccessRules}.
     */
    private Set<String> sandboxPermittedTypes;

    /**
     * Import customizer to import whitelisted classes to enable them to be
     * named with short names.
     */
    private ImportCustomizer importCustomizer;

    /** Whether the import customizer has already been used in a compilation. */
    private boolean importCustomizerUsed;

    /**
     * Lock to serialize the parsing of a class (held only for compilations
     * that use the shared import customizer before it has been used once).
     * @see #importCustomizerUsed
     */
    private final Lock parseLock;

    /** Whether we have loaded the classes and transformers for timing scripts. */
    private boolean timingClassesLoaded;

    /**
     * Class compiled from {@code AppTimedInterruptibleASTTransformation.groovy}.
     */
    private Class<? extends Annotation> timedInterruptibleTransformClass;

    /**
     * Annotation class compiled from {@code AppTimedInterrupt.groovy}, applied
     * to scripts to limit their execution time.
     */
    private Class<? extends Annotation> timedInterruptClass;

    /**
     * Global AST transformations which are disabled when the sandbox is enabled.
     */
    private static final Set<String> disabledGlobalTransforms = new HashSet<String>();
    static
    {
        // These global transforms act while compiling, before any runtime interceptor exists.
        // @Grab fetches dependencies, and the AST builder evaluates code at compile time.
        disabledGlobalTransforms.add("groovy.grape.GrabAnnotationTransformation");
        disabledGlobalTransforms.add("org.codehaus.groovy.ast.builder.AstBuilderTransformation");
    }

    /**
     * Instances are shared between threads through the script cache, and their fields never change
     * after construction. sandboxNames holds the collected field names, or null.
     */
    public class CompiledScript
    {
        private Class scriptClass;
        private GroovyClassLoader loader;
        private Set<String> sandboxNames;

        public CompiledScript(Class scriptClass, GroovyClassLoader loader, Set<String> sandboxNames)
        {
            this.scriptClass = scriptClass;
            this.loader = loader;
            this.sandboxNames = sandboxNames;
        }

        public Class getScriptClass()
        {
            return scriptClass;
        }

        public GroovyClassLoader getLoader()
        {
            return loader;
        }

        public Set<String> getSandboxNames()
        {
            return sandboxNames;
        }
    };

    /**
     * Creates a new GroovyManager.
     * @param configManager              configuration manager
     * @param appUserManager             for retrieving user objects
     * @param appPermissionsAndGroupsManager   for checking user permissions and group membership
     * @param groovyClassLoaderFactory   the factory to create the <code>ClassLoader</code> to load the script
     * @param annotationScanner          for scanning for annotated classes to whitelist
     */
    public GroovyManager(ConfigManager configManager, AppUserManager appUserManager,
        AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
        GroovyClassLoaderFactory groovyClassLoaderFactory,
        AnnotationScanner annotationScanner)
    {
        this.configManager = configManager;
        this.permissionsManager = appPermissionsAndGroupsManager;
        this.classLoaderFactory = groovyClassLoaderFactory;
        this.annotationScanner = annotationScanner;

        // A concurrent map because scripts are parsed and cached from many threads. Soft
        // references let compiled classes, and the loaders they hold, be dropped under memory
        // pressure.
        this.scriptCache = new ConcurrentHashMap<String, SoftReference<CompiledScript>>();
        this.sandboxDisabledGroups = new HashSet<String>();

        this.parseLock = new ReentrantLock();
    }

    /**
     * Performs Groovy initialization tasks.
     */
    public void afterPropertiesSet()
    {
        // Timeout properties are given in seconds
        this.scriptTimeoutMillis = (1000L *
            this.configManager.getLongSystemProperty("com.syverix.dataplane.groovy.sandbox.timeout", 20L));
        // Both properties are in seconds. The defaults 20 and 60 become 20000 and 60000 ms. A
        // value of 0 leaves out the timeout transform in configureCompilation.
        this.calculatedValueTimeoutMillis = (1000L *
            this.configManager.getLongSystemProperty("com.syverix.dataplane.groovy.sandbox.timeout.calculatedValues", 60L));

        final String disabledGroups = this.configManager.getStringSystemProperty(
            "com.syverix.dataplane.groovy.sandbox.disableForGroups", null);
        if (disabledGroups != null)
        {
            // Group names are taken exactly as written between commas. Spaces around a name become
            // part of it and will not match.
            final String[] groups = disabledGroups.split(",");
            this.sandboxDisabledGroups.addAll(Arrays.asList(groups));
        }

        // Load annotated classes to allow into the sandbox
        this.sandboxAccessibleClasses =  this.annotationScanner.getAnnotationsOfType(GroovySandboxAccessible.class);
        log.debug("Found {} annotated classes to be permitted in the Groovy sandbox",
            new Integer(this.sandboxAccessibleClasses.size()));

        // Load other sandboxed classes from system property
        this.sandboxAllowedClassNames = new HashSet<String>();
        // sandboxAllowedClassNames and sandboxAccessibleClasses must both be set before
        // setUpImportCustomizer runs below, since its sandbox is built from them.
        final String classNames = this.configManager.getStringSystemProperty(
            "com.syverix.dataplane.groovy.sandbox.classes", null);
        if (classNames != null)
        {
            this.sandboxAllowedClassNames.addAll(Arrays.asList(classNames.split(",")));
        }

        // Use the full sandboxed classes to set up a default ImportCustomizer to permit those to be imported in scripts
        this.setUpImportCustomizer();

        this.sandboxPermittedTypes = ScriptAccessRules.getAnnotationNames();

        // Create the master classloader
        this.compilerConfiguration = new CompilerConfiguration();
        // The master loader hangs off this class's loader. It is the parent of every per-script
        // loader and receives the timing transform classes.
        this.masterClassLoader = this.classLoaderFactory.createGroovyClassLoader(this.getClass().getClassLoader(), this.compilerConfiguration);

        this.timingClassesLoaded = false;

        // The check runs last. Throwing here fails bean initialization, so no script can ever run
        // in such an environment.
        this.checkGroovyEnvironment();
    }

    /**
     * Loads and compiles a Groovy class from a classpath resource.
     * @param loader              class loader to load into.
     * @param configuration       the compiler configuration
     * @param resourcePath        path to the resource to load, e.g. "/com/syverix/dataplane/groovy/AppTimedInterrupt.groovy"
     * @return the loaded and compiled class, or {@code null} if the resource could not be read
     */
    private Class<? extends Annotation> loadTransformerClass(GroovyClassLoader loader,
        CompilerConfiguration configuration, String resourcePath)
    {
        try
        {
            final String code = 
                IOUtils.toString(this.getClass().getResourceAsStream(resourcePath), "utf-8");
            return this.parseClass(loader,
                new GroovyCodeSource(code, resourcePath, "/groovy/shell/dataplane"), configuration);
        }
        catch(IOException ex)
        {
            log.error("Got error creating transformer", ex);
            return null;
        }
    }

    /**
     * Checks whether the user is a member of a group for which the sandbox
     * is disabled.
     * <p>
     * @param user                  the user to check
     * @return true if the sandbox is disabled for the user
     */
    private boolean isDisabledForUser(AppUser user)
    {
        // A null user or an empty group list never exempts anyone. Anonymous callers therefore
        // stay sandboxed.
        if (this.sandboxDisabledGroups.size() == 0 || user == null)
        {
            return false;
        }

        // Check whether the user is a member of any disabled system groups
        final Set<String> groupNames = new HashSet<String>(
            this.permissionsManager.getGroupNamesForUser(user));
        // The group names are copied first because retainAll changes its receiver, and the
        // permissions manager's set must stay unchanged.
        groupNames.retainAll(this.sandboxDisabledGroups);
        return (groupNames.size() > 0);
    }

    /**
     * Evaluates a customizer's Groovy script, binding it to the supplied
     * context.
     * <p>
     * @param callingUser               the user running a script
     * @param owningUser                the owner of a script
     * @param delegate                  the Groovy delegate
     * @param bindings                  the variable bindings to expose to the script,
     *                                  each variable mapped to a value
     * @param groovyScriptTiming        timing information for the script, or {@code null}
     * @param i18nResolver              resolver for generating userErrors
     * @param contents                  script contents (as supplied by user)
     * @param customizerContext         the script's execution context
     * @return a {@code CustomizerScriptResult}, containing the script's output,
     *         whether the sandbox is enabled, and other context data
     */
    @SneakyThrows
    public CustomizerScriptResult executeCustomizerScript(AppUser callingUser,
        AppUser owningUser, ReportCustomizerImpl delegate, Map<String, Object> bindings,
        GroovyScriptTiming groovyScriptTiming, I18nResolver i18nResolver,
        String contents, CustomizerContext customizerContext)
    {
        long evalStartTime;
        final long customizerStartTime = new Date().getTime();

        final String callingUsername = (callingUser == null ? "*anonymous*" : callingUser.getName());
        log.debug("Invoking Groovy script by user " + callingUsername + " with script ownership by " +
            (owningUser == null ? null : owningUser.getName()));

        final Binding binding = new Binding();
        for (Map.Entry<String, Object> param : bindings.entrySet())
        {
            binding.setVariable(param.getKey(), param.getValue());
        }

        // Build a new compiler configuration object for this thread. If we
        // reuse the unsynchronized compilerConfiguration, then we might step
        // on another thread trying to configure its compilation.
        final CompilerConfiguration configuration = new CompilerConfiguration();

        // Add @Slf4j support
        configuration.addCompilationCustomizers(
            new ASTTransformationCustomizer(Slf4j.class));

        // Require that all scripts subclass SandboxedDelegatingScript
        configuration.setScriptBaseClass(
            SandboxedDelegatingScript.class.getCanonicalName());

        // Create sandboxing interceptors
        final GroovySandboxFilter sandbox = this.createSandbox();
        configuration.addCompilationCustomizers(this.getImportCustomizer());

        // Record whether the sandbox is enabled for the user, and
        // give that status to the CustomizerContext for future use
        final boolean sandboxEnabled = this.isSandboxEnabled(callingUser, owningUser);
        log.debug("Groovy sandbox enabled: {}", new Boolean(sandboxEnabled));
        if (sandboxEnabled)
        {
            // The sandbox is handed to the context only when enabled. The result below carries it
            // either way.
            customizerContext.setGroovySandbox(sandbox);
        }

        Object result = null;
        evalStartTime = new Date().getTime();
        long startNanoTime = 0L;
        GroovyClassLoader loader;
        try
        {
            // The offset is reset to 0 before compiling, so this run does not carry over an offset
            // left on the thread.
            TimeUtil.setTimeDelta(0L);  // reset the absolute offset time
            final String key = this.hashScriptKey(contents,
                sandboxEnabled, this.scriptTimeoutMillis);

            this.configureCompilation(sandboxEnabled, configuration,
                this.scriptTimeoutMillis,
                i18nResolver.getText("com.syverix.dataplane.groovy.timeoutError.customizerScript"));
            final CompiledScript compiledScript =
                this.parseScript(key, contents, configuration, null);
            loader = compiledScript.getLoader();

            // Update the sandbox names and register the sandbox
            this.prepareSandboxPostCompile(sandboxEnabled, compiledScript, sandbox);
            // The interceptor is registered only after compilation and the subclass check in
            // prepareSandboxPostCompile have succeeded.
            this.registerSandbox(sandboxEnabled, sandbox);
            try
            {
                final DelegatingScript groovyScript = (DelegatingScript) InvokerHelper.createScript(
                    compiledScript.getScriptClass(), binding);

                // Set the delegate. Any method calls on the script object that do not
                // apply will be delegated to the specified handler.
                groovyScript.setDelegate(delegate);

                // The start time is taken right before run, so compilation is not counted. If
                // anything fails earlier, the reported start stays 0.
                startNanoTime = TimeUtil.getAbsoluteNanoTime();
                result = groovyScript.run();
            }
            finally {
                // Unregistering in finally keeps the interceptor from staying active on this
                // thread after the script fails or times out.
                this.unregisterSandbox(sandboxEnabled, sandbox);
            }
            // Caching happens only after the script ran without throwing. A script that fails to
            // compile or run is not added as a new cache entry.
            this.cacheScript(key, compiledScript);
        }
        catch (SecurityException ex)
        {
            throw new GroovyScriptSecurityException(
                i18nResolver.getText("com.syverix.dataplane.groovy.sandboxError.customizerScript"), ex, true);
        }
        catch (Throwable ex)
        {
            // Order matters: user-visible exceptions pass through unchanged before any wrapping.
            // The security case below matches only a cause whose class is exactly
            // SecurityException, not a subclass.
            if (CustomizerUserVisibleException.class.isAssignableFrom(ex.getClass()))
            {
                throw (CustomizerUserVisibleException)ex;
            }
            else if (ex.getCause() != null && ex.getCause().getClass() == SecurityException.class)
            {
                throw new GroovyScriptSecurityException(
                    i18nResolver.getText("com.syverix.dataplane.groovy.sandboxError.customizerScript"), ex, true);
            }
            else if (TimeoutException.class.isAssignableFrom(ex.getClass()))
            {
                throw new GroovyScriptTimeoutException("The Groovy script exceeded the allowed time", ex);
            }
            else
            {
                throw new GroovyScriptException("Error executing Groovy script", ex);
            }
        }
        finally
        {
            TimeUtil.cleanup();
            if (groovyScriptTiming != null)
            {
                groovyScriptTiming.setEndNanoTime(TimeUtil.getAbsoluteNanoTime());
                groovyScriptTiming.setStartNanoTime(startNanoTime);
            }
        }

        final long finishTime = new Date().getTime();
        log.debug("Finished evaluating Groovy script (total time = " + (finishTime - customizerStartTime) +
            " ms; eval time = " + (finishTime - evalStartTime) + ")");
        log.debug("===========================================================================================");
        return new CustomizerScriptResult(result, sandboxEnabled, sandbox, loader);
    }


    /**
     * Evaluates a system script.
     *
     * @param baseClass              the superclass of the script, which must
     *                               have a {@code run()} method.
     * @param bindings               the variable bindings to expose to the
     *                               script, each variable mapped to a value
     * @param contents               script contents (as supplied by user)
     * @return the output from the script's {@code run()} method
     */
    @SneakyThrows
    public Object executeSystemScript(
        Class<? extends Script> baseClass, Map<String, Object> bindings, String contents)
    {
        final Binding binding = new Binding();
        for (Map.Entry<String, Object> param : bindings.entrySet())
        {
            binding.setVariable(param.getKey(), param.getValue());
        }

        // Build a new compiler configuration object for this thread.
        final CompilerConfiguration configuration =
            new CompilerConfiguration();

        // Add @Slf4j support
        configuration.addCompilationCustomizers(
            new ASTTransformationCustomizer(Slf4j.class));

        // Require that all scripts subclass the given baseClass
        configuration.setScriptBaseClass(baseClass.getCanonicalName());

        // System scripts get their own empty ImportCustomizer, no sandbox and no timeout
        // transform, so parseClass never locks for them.
        final ImportCustomizer customizer = new ImportCustomizer();
        configuration.addCompilationCustomizers(customizer);

        Object result = null;
        try
        {
            // The key always carries false for the sandbox and the customizer timeout, even though
            // no timeout is compiled in.
            final String key = this.hashScriptKey(contents, false, this.scriptTimeoutMillis);
            final CompiledScript compiledScript =
                this.parseScript(key, contents, configuration, null);

            final Script groovyScript = InvokerHelper.createScript(
                compiledScript.getScriptClass(), binding);

            result = groovyScript.run();

            this.cacheScript(key, compiledScript);
        }
        catch (Throwable ex)
        {
            throw new GroovyScriptException("Error executing Groovy script", ex);
        }
        return result;
    }

    /**
     * Prepares a new calculated value script: compiles it with the
     * sandboxing and timing transforms and creates the script object.
     * <p>
     * @param baseClass              the superclass of the script, which must
     *                               be a subclass of
     *                               {@code GroovyCalculatedValueScript}
     * @param bindings               the variable bindings to expose to the script,
     *                               each variable mapped to a value
     * @param contents               script contents (as supplied by user)
     * @param callingUser            the user running a script
     * @param owningUser             the owner of a script
     * @param i18nResolver           resolver for generating userErrors
     * @return the holder of the script object to execute
     */
    @SneakyThrows
    public CalculatedValueHolder prepareCalculatedValueScript(
        Class<? extends Script> baseClass, Map<String, ?> bindings, String contents,
        AppUser callingUser, AppUser owningUser, I18nResolver i18nResolver)
    {
        final Binding binding = new Binding();
        for (Map.Entry<String, ?> param : bindings.entrySet())
        {
            binding.setVariable(param.getKey(), param.getValue());
        }

        // Build a new compiler configuration object for this thread.
        final CompilerConfiguration configuration =
            new CompilerConfiguration();

        // Add @Slf4j support
        configuration.addCompilationCustomizers(
            new ASTTransformationCustomizer(Slf4j.class));

        // Require that all scripts subclass the given baseClass
        configuration.setScriptBaseClass(baseClass.getCanonicalName());

        // Create sandboxing interceptors
        final GroovySandboxFilter options = this.createSandbox();
        configuration.addCompilationCustomizers(this.getImportCustomizer());

        // Collect the field names declared by the script
        final FieldNameCollector fieldCollector = new FieldNameCollector();
        configuration.addCompilationCustomizers(fieldCollector);

        // Record whether the sandbox is enabled for the user
        final boolean isCached = this.isSandboxEnabled(callingUser, owningUser);
        log.debug("Groovy sandbox enabled: {}", new Boolean(isCached));

        try
        {
            // isCached holds the result of isSandboxEnabled. It selects the cache key, the compile
            // transforms and whether the interceptor is registered.
            final String key = this.hashScriptKey(contents,
                isCached, this.calculatedValueTimeoutMillis);
            this.configureCompilation(isCached, configuration,
                this.calculatedValueTimeoutMillis,
                i18nResolver.getText("com.syverix.dataplane.groovy.timeoutError.calculatedValues"));
            // getFieldNames() is read before parseScript compiles the script. The collector fills
            // it during that compilation.
            final CompiledScript compiledScript =
                this.parseScript(key, contents, configuration, fieldCollector.getFieldNames());

            // Update the sandbox names
            this.prepareSandboxPostCompile(isCached, compiledScript, options);

            final GroovyCalculatedValueScript groovyScript;
            this.registerSandbox(isCached, options);
            try
            {
                // Creating the instance runs the script class's constructor, so the interceptor is
                // registered around it. It is removed again before the holder is returned.
                groovyScript = (GroovyCalculatedValueScript)InvokerHelper.createScript(
                    compiledScript.getScriptClass(), binding);
            }
            finally
            {
                this.unregisterSandbox(isCached, options);
            }
            return new CalculatedValueHolder(groovyScript, compiledScript, isCached, options,
                key, compiledScript.getSandboxNames());

        }
        catch (Throwable ex)
        {
            throw new GroovyScriptException("Error parsing Groovy script", ex);
        }
    }

    /**
     * Evaluates a calculated value script.
     * <p>
     * @param reportContext              context object providing the i18n resolver
     * @param holder                     the calculated value script object
     * @param cvName                     the name of this calculated value
     * @param issueId                    the ID of the issue to evaluate
     * @param defaultExpiration          default time to expire the cached value
     * @return the calculated value wrapped from the script
     */
    @SneakyThrows
    public CachedValue executeCalculatedValueScript(ReportContext2 reportContext,
        CalculatedValueHolder holder, String cvName, long issueId, Date defaultExpiration)
    {
        final GroovyCalculatedValueScript script = holder.getScript();
        script.configure(issueId, defaultExpiration, true);
        // Registration happens before the try, so if it throws, the finally block does not
        // unregister.
        this.registerSandbox(holder.isCached(), holder.getOptions());
        try
        {
            final Object cv = holder.getScript().run();
            // The compiled script is cached only after a run that did not throw, under the key
            // from prepareCalculatedValueScript.
            this.cacheScript(holder.getName(), holder.getSettings());
            return new CachedValue(cv, script.getExpiration(), script.isGlobal());
        }
        catch (SecurityException ex)
        {
            throw new GroovyScriptSecurityException(
                reportContext.getI18nResolver().getText(
                    "com.syverix.dataplane.groovy.sandboxError.calculatedValueScript",
                    new Serializable[] { cvName }), ex, true);
        }
        catch (Throwable ex)
        {
            if (CustomizerUserVisibleException.class.isAssignableFrom(ex.getClass()))
            {
                throw (CustomizerUserVisibleException)ex;
            }
            else if (ex.getCause() != null && ex.getCause().getClass() == SecurityException.class)
            {
                throw new GroovyScriptSecurityException(
                    reportContext.getI18nResolver().getText(
                        "com.syverix.dataplane.groovy.sandboxError.calculatedValueScript",
                        new Serializable[] { cvName }), ex, true);
            }
            else if (TimeoutException.class.isAssignableFrom(ex.getClass()))
            {
                throw new GroovyScriptTimeoutException(
                    "A Calculated Value Script exceeded the allowed time", ex, true);
            }
            else
            {
                throw new GroovyScriptException("Error executing Calculated Value script", ex);
            }
        }
        finally
        {
            this.unregisterSandbox(holder.isCached(), holder.getOptions());
        }
    }

    /**
     * Invokes a list of closure commands registered by a completed
     * Customizer Script.
     * <p>
     * @param options                    script sandbox, or {@code null}
     * @param groovyScriptTiming         groovy script timing
     * @param closures                   closures to be invoked
     */
    @SneakyThrows
    public void invokeClosures(
        GroovySandboxFilter options, GroovyScriptTiming groovyScriptTiming,
        List<? extends Closure> closures)
    {
        // The gap since the script ended is added to the delta accumulated so far. For example,
        // with end 1000, now 1500 and a stored delta of 200, the new delta is 700. It is written
        // back so the next batch of closures builds on it.
        final long startDelta = TimeUtil.getAbsoluteNanoTime() - groovyScriptTiming.getEndNanoTime();
        final long timeDelta = groovyScriptTiming.getTimeDelta() + startDelta;
        groovyScriptTiming.setTimeDelta(timeDelta);
        try
        {
            TimeUtil.setTimeDelta(timeDelta);

            // Re-enable the sandbox interceptor
            if (options != null)
            {
                // options is null when the script ran without the sandbox. Closures then run with
                // no interceptor.
                options.register();
            }
            for (Closure closure : closures)
            {
                closure.call();
            }
        }
        catch (Throwable ex)
        {
            // A CustomizerException is rethrown as is, before the timeout and security checks, so
            // its message and line number are kept. groovyScriptTiming must not be null, since it
            // is read before the try.
            if (CustomizerException.class.isAssignableFrom(ex.getClass()))
            {
                throw (CustomizerException)ex;
            }
            else if (TimeoutException.class.isAssignableFrom(ex.getClass()))
            {
                throw new GroovyScriptTimeoutException(
                    "A Customizer Script closure exceeded the allowed time", ex, true);
            }
            else if (SecurityException.class.isAssignableFrom(ex.getClass()))
            {
                throw new GroovyScriptSecurityException(
                    "A Customizer Script closure was denied access due to sandboxing restrictions", ex, true);
            }
            else
            {
                throw new GroovyScriptException(
                    "An error occurred in a Customizer Script closure", ex, true);
            }
        }
        finally
        {
            // The end time is recorded before the interceptor is removed and timing state cleared.
            // The next invokeClosures call computes its gap from this value.
            groovyScriptTiming.setEndNanoTime(TimeUtil.getAbsoluteNanoTime());

            // Disable the sandbox
            if (options != null)
            {
                options.unregister();
            }
            TimeUtil.cleanup();
        }
    }

    /**
     * Set the sandbox enabled/disabled state.
     * <p>
     * @param enabled   {@code true} to enable the sandbox, {@code false} to
     *                      disable
     */
    public void setSandboxEnabled(boolean enabled)
    {
        this.sandboxEnabled = enabled;
    }

    /**
     * Inspects a {@code CustomizerException} and its
     * causes to find the script location of the error, then returns a
     * human-readable description of the error suitable for displaying to
     * the user.
     * <p>
     * @param ex                             the exception to analyze
     * @param includeTopLevelMessageInUserVisibleError
     *                                       if {@code true}, include the message of the
     *                                       top level exception in the error
     * @return the human-readable error message
     */
    public static String generateAnnotatedErrorMessage(final CustomizerException ex,
        boolean includeTopLevelMessageInUserVisibleError)
    {
        String lineInfo = null;
        Throwable lineInfoEx = null;
        Throwable ex2 = ex;
        int i = 0;
        // The walk stops at the first cause with script line info and follows at most 20 links, so
        // a cause chain that loops back on itself still ends.
        while (ex2 != null && i++ < 20)
        {
            lineInfo = findScriptLineInfo(ex2, ex);
            if (lineInfo != null)
            {
                lineInfoEx = ex2;
                break;
            }
            ex2 = ex2.getCause();
        }

        // Find the most specialized cause
        Throwable lastEx = null;
        // The second walk goes down to the deepest cause reached, which is reported as the
        // underlying error.
        ex2 = ex;
        while(ex2 != null && i++ < 20)
        {
            lastEx = ex2;
            ex2 = ex2.getCause();
        }

        final StringBuilder msg = new StringBuilder();
        if (includeTopLevelMessageInUserVisibleError)
        {
            msg.append(describeThrowable(ex));
            // An empty message counts as ending in '.', so only a space follows. For example,
            // "Timeout:" gets " " and "Bad value" gets ": ".
            final char lastChar = msg.length() > 0 ? msg.charAt(msg.length() - 1) : '.';
            if (lastChar != ':' && lastChar != '.')
            {
                msg.append(": ");
            }
            else
            {
                msg.append(' ');
            }
        }

        // Use any located line info as a prefix
        if (lineInfo != null)
        {
            // Only include the exception name if it was not already included
            if (!includeTopLevelMessageInUserVisibleError ||
                lineInfoEx != ex)
            {
                // Display the exception name and message with the line info
                msg.append(lineInfoEx.getClass().getSimpleName()).append(": ");

                final String message = describeThrowable(lineInfoEx);
                if (message != null)
                {
                    msg.append(message);
                }
                msg.append(". ");
            }
            msg.append("(").append(lineInfo).append(") ");
        }

        // Append the most specialized cause if it was not already described
        if (lastEx != null && lastEx != lineInfoEx &&
            (!includeTopLevelMessageInUserVisibleError || ex != lastEx))
        {
            // If there was a compile error, dig out the base cause exception
            if (lastEx instanceof MultipleCompilationErrorsException)
            {
                // Compile errors are described by their per-error causes rather than by the
                // exception's own message.
                msg.append(describeCompilationErrors((MultipleCompilationErrorsException)lastEx));
            }
            else
            {
                msg.append(" - caused by ");

                // Display the exception name and message
                msg.append(lastEx.getClass().getSimpleName());

                final String message = describeThrowable(lastEx);
                if (message != null)
                {
                    msg.append(": ").append(message);
                }
            }
        }

        return msg.toString();
    }

    /**
     * Returns a description of the given compilation errors.
     * @param ex a {@code MultipleCompilationErrorsException}
     * @return description of the errors
     */
    private static String describeCompilationErrors(MultipleCompilationErrorsException ex)
    {
        final StringBuilder ret = new StringBuilder();

        // Collect the messages of the causes of the compile errors
        final List<Message> messages = ex.getErrorCollector().getErrors();
        for (Message message : messages)
        {
            Throwable cause = null;
            if (message instanceof ExceptionMessage)
            {
                cause = ((ExceptionMessage)message).getCause();
            }
            else if (message instanceof SyntaxErrorMessage)
            {
                cause = ((SyntaxErrorMessage)message).getCause();
            }

            if (cause != null)
            {
                if (ret.length() != 0)
                {
                    // Messages are joined with "; " unless the previous one already ends in '.' or
                    // ';'. For example, "unexpected token" and "missing )" give "unexpected token;
                    // missing )".
                    final char c = ret.charAt(ret.length() - 1);
                    if (c != '.' && c != ';')
                    {
                        ret.append(';');
                    }
                    ret.append(' ');
                }
                ret.append(cause.getMessage());
            }
        }

        // Default to the raw exception description if there is nothing better to say
        if (ret.length() == 0)
        {
            // If no error message had a cause, the raw exception message is used so the result is
            // never empty.
            ret.append(ex.getMessage());
        }
        return ret.toString();
    }

    /**
     * Returns the message of the given {@code throwable}; for a
     * {@code CustomizerException}, the message from {@code getMessage(false)}.
     * @param throwable  the throwable to describe
     * @return the message
     */
    private static String describeThrowable(Throwable throwable)
    {
        final String message;
        if (throwable instanceof CustomizerException)
        {
            message = ((CustomizerException)throwable).getMessage(false);
        }
        else
        {
            message = throwable.getMessage();
        }
        return message;
    }

    /**
     * Return script location info from a {@code throwable}'s stack
     * trace - script line number and method name - for the first stack
     * element in the script.
     * <p>
     * @param throwable                      the throwable whose stack trace to check
     * @param baseEx                         the exception to record the line number on
     * @return the location info, or {@code null} if none was found
     */
    private static String findScriptLineInfo(Throwable throwable, Throwable baseEx)
    {
        final StackTraceElement[] stack = throwable.getStackTrace();
        if (stack != null)
        {
            for (StackTraceElement element : stack)
            {
                // Find the line info
                if ("DataplaneGroovyScript.groovy".equals(element.getFileName()) &&
                    element.getLineNumber() != 0)
                {
                    final StringBuilder sb = new StringBuilder("Error");
                    final String methodName = element.getMethodName();
                    // doCall is the method name Groovy gives a closure body.
                    if ("doCall".equals(methodName))
                    {
                        sb.append(" from customizer script");
                    }
                    else if (methodName != null)
                    {
                        sb.append(" from method ").append(methodName).append("()");
                    }

                    final int lineNumber = element.getLineNumber();
                    // A line of -1 still yields the method text but no line number, and nothing is
                    // recorded on baseEx.
                    if (lineNumber != -1)
                    {
                        sb.append(" on script line ").append(lineNumber);

                        // Record the line number on the base exception
                        if (baseEx != null)
                        {
                            // As a side effect, the line number is stored on the top-level
                            // exception when it is a CustomizerException.
                            if (baseEx instanceof CustomizerException)
                            {
                                ((CustomizerException)baseEx).setLineNumber(lineNumber);
                            }
                        }
                    }
                    return sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns a script from the cache or, if not cached, parses the script.
     * <p>
     * @param cacheKey              the key to look up the script in the cache
     * @param contents              the contents of the script
     * @param configuration         configuration for the script compiler
     * @param fields                field names collected from the script, or {@code null}
     * @return the compiled script
     */
    @SneakyThrows
    private CompiledScript parseScript(String cacheKey, String contents,
        CompilerConfiguration configuration, Set<String> fields)
    {
        // Check the script cache for the parsed and compiled script
        if (this.scriptCache.containsKey(cacheKey))
        {
            // The soft reference may have been cleared by the garbage collector since the entry
            // was stored. A null here falls through to a fresh compilation.
            final CompiledScript scriptSettings = this.scriptCache.get(cacheKey).get();
            if (scriptSettings != null)
            {
                log.debug("Fetched Groovy script from cache: {}", cacheKey);
                return scriptSettings;
            }
        }

        log.debug("Parsing new Groovy script and storing in cache: {}", cacheKey);
        // The name DataplaneGroovyScript.groovy must stay identical to the file name that
        // findScriptLineInfo looks for in stack traces. If the two differ, error messages lose
        // their script line numbers.
        final GroovyCodeSource codeSource = new GroovyCodeSource(contents,
            "DataplaneGroovyScript.groovy", "/groovy/shell/dataplane");

        // Compile the script and construct the class
        final GroovyClassLoader loader = this.classLoaderFactory.createGroovyClassLoader(
            this.masterClassLoader, configuration);
        // Each parse gets a fresh loader whose parent is the master loader. This is why
        // getLoadedClasses in prepareSandboxPostCompile returns only this script's classes.
        final Class parsedClass = this.parseClass(loader, codeSource, configuration);
        log.debug("Done parsing Groovy script");
        if (parsedClass == null)
        {
            throw new GroovyScriptException("Groovy returned a null parsed class", null);
        }

        // fields is null for customizer and system scripts. On a cache hit, the set stored with
        // the first compilation is returned instead of the caller's.
        final CompiledScript cs = new CompiledScript(parsedClass, loader, fields);
        return cs;
    }

    /**
     * Cache a compiled script unless a live cache entry already exists for
     * the key.
     * <p>
     * @param cacheKey                       the cache key
     * @param script                         the parsed script and settings
     */
    private void cacheScript(String cacheKey, CompiledScript script)
    {
        // An entry whose referent is still live is kept, so when two threads compile the same
        // script, the first one stored stays cached.
        if (!this.scriptCache.containsKey(cacheKey) || this.scriptCache.get(cacheKey).get() == null)
        {
            this.scriptCache.put(cacheKey, new SoftReference<CompiledScript>(script));
        }
    }

    /**
     * Generate a hash of the contents of the script, used as the key to
     * look up the compiled script in the cache.
     * <p>
     * @param contents              the contents of a script
     * @param sandboxEnabled        whether the sandbox is currently enabled
     * @param timeoutMillis         the script timeout
     * @return a hash of the contents, or an empty string if hashing failed
     */
    private String hashScriptKey(String contents, boolean sandboxEnabled, long timeoutMillis)
    {
        try
        {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(contents.getBytes("UTF-8"));

            // Encode as a hex string for use as a key
            final byte[] binaryKey = md.digest();
            // MD5 yields 16 bytes, so the hex part is 32 characters. With the sandbox on and a 20
            // s timeout, a key reads like <32 hex digits>:true:20000. Both settings are in the key
            // because the sandbox and timeout transforms are compiled into the class, so a class
            // built under one setting is never reused under another.
            final StringBuilder hex = new StringBuilder(binaryKey.length * 2);
            for (byte b : binaryKey)
            {
                // Bytes are signed, so the masks keep the index within 0..15. For example, byte -1
                // becomes "FF" and 0x3A becomes "3A".
                hex.append(hexDigits[(b & 0xf0) >> 4]);
                hex.append(hexDigits[(b & 0x0f)]);
            }

            // Also note the sandbox state and timeout value of a script
            hex.append(":").append(sandboxEnabled)
                .append(":").append(timeoutMillis);

            return hex.toString();
        }
        catch (Exception ex)
        {
            log.error("Could not hash script", ex);
            return "";
        }
    }

    /** The hexadecimal digits for hashing. */
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Gets the {@code GroovyClassLoader} used as the master class loader
     * to load scripts.
     *
     * @return the class loader
     */
    public GroovyClassLoader getMasterGroovyClassLoader()
    {
        return this.masterClassLoader;
    }

    /**
     * Loads the Groovy classes used to limit script execution times via
     * AST transformations, once.
     */
    private synchronized void initTimingTransforms()
    {
        if (!this.timingClassesLoaded)
        {
            // The flag is set before loading, so a failed load is logged once and not retried. The
            // two class fields then stay null.
            this.timingClassesLoaded = true;
            try
            {
                log.debug("Loading Groovy timing transformation classes");
                this.timedInterruptClass = this.loadTransformerClass(this.masterClassLoader, this.compilerConfiguration,
                    "/com/syverix/dataplane/groovy/AppTimedInterrupt.groovy");
                this.timedInterruptibleTransformClass = this.loadTransformerClass(this.masterClassLoader, this.compilerConfiguration,
                    "/com/syverix/dataplane/groovy/AppTimedInterruptibleASTTransformation.groovy");
                log.debug("Groovy timing transformation classes loaded");
            }
            catch (Throwable ex)
            {
                log.error("Could not create Groovy timing transformation classes", ex);
            }
        }
    }

    /**
     * Configures the compilation of a custom groovy script. This method is not
     * multithread-safe; the caller should provide a new unshared
     * {@code CompilerConfiguration} to ensure thread safety.
     *
     * @param sandboxEnabled         whether the sandbox is enabled for this
     *                               object's script
     * @param configuration          the configuration to customize
     * @param timeoutMillis          the maximum number of milliseconds to allow
     *                               a script to execute before timing out
     * @param userVisibleErrorText   error message used when the script times out
     */
    private void configureCompilation(boolean sandboxEnabled,
        CompilerConfiguration configuration, long timeoutMillis, String userVisibleErrorText)
    {
        // With the sandbox off, no runtime interception or annotation whitelist is compiled in.
        // Only the timeout below applies.
        if (sandboxEnabled)
        {
            // Disable global transforms
            configuration.setDisabledGlobalASTTransformations(
                disabledGlobalTransforms);

            // Create the transform that modifies the script to use the runtime sandbox protection
            final SandboxTransformer sandboxTransformer = new SandboxTransformer();

            // Intercept field reads and writes, array subscripts, etc
            sandboxTransformer.setInterceptArray(true);
            sandboxTransformer.setInterceptAttribute(true);
            sandboxTransformer.setInterceptConstructor(true);
            sandboxTransformer.setInterceptMethodCall(true);
            sandboxTransformer.setInterceptProperty(true);

            // Add the sandbox transform
            configuration.addCompilationCustomizers(sandboxTransformer);

            // Install an AST customizer to permit only whitelisted annotations
            final AnnotationWhitelistCustomizer annotationCustomizer =
                new AnnotationWhitelistCustomizer(this.sandboxPermittedTypes);

            // Add the annotation whitelist transform
            configuration.addCompilationCustomizers(annotationCustomizer);
        }

        // Set a timeout for Groovy scripts to prevent perpetual execution
        if (timeoutMillis != 0L)
        {
            // Initialize the timing classes if not done already
            this.initTimingTransforms();

            // Allow the script thread to be interrupted
            configuration.addCompilationCustomizers(
                new ASTTransformationCustomizer(ThreadInterrupt.class));

            // Use the timed interrupt annotation to limit the script run time
            final Map<String, Object> annotationParams = new HashMap<String, Object>();
            // Values are given as AST expressions for the annotation. unit is the expression
            // TimeUnit.MILLISECONDS, matching value in milliseconds, so 20000 means 20 s.
            annotationParams.put("value", Long.valueOf(timeoutMillis));
            annotationParams.put("unit", new PropertyExpression(
                new ClassExpression(new ClassNode(TimeUnit.class)),
                new ConstantExpression(TimeUnit.MILLISECONDS)));
            annotationParams.put("errorMessage",
                new ConstantExpression(userVisibleErrorText));

            // Add the transform to interrupt the script if it takes longer than timeoutMillis
            configuration.addCompilationCustomizers(
                new ASTTransformationCustomizer(annotationParams,
                (Class)this.timedInterruptClass, this.timedInterruptClass.getClassLoader()));
        }
    }

    /**
     * Prepares the sandbox after a script has been compiled: checks the
     * superclasses of the script's classes and allows those classes.
     *
     * @param sandboxEnabled         whether the sandbox is enabled for this
     *                               object's script
     * @param compiledScript         the compiled script and its
     *                               {@code GroovyClassLoader}
     * @param scriptSandbox          the script's sandbox
     */
    public void prepareSandboxPostCompile(boolean sandboxEnabled,
        CompiledScript compiledScript, GroovySandboxFilter scriptSandbox)
    {
        // Nothing to do if sandbox is disabled
        if (!sandboxEnabled)
        {
            return;
        }
        final GroovyClassLoader loader = compiledScript.getLoader();

        /*
         * Verify that none of the loaded classes from the script subclass a
         * class that the sandbox does not allow.
         */
        final Class<?>[] loadedClasses = loader.getLoadedClasses();
        // This runs on every execution, cached or not, because each call creates a new sandbox
        // that must be told about the script's own classes.
        for (Class<?> clazz : loadedClasses)
        {
            final Class superclass = clazz.getSuperclass();
            // Only the direct superclass is checked; Object is always accepted. A class rejected
            // here aborts the run before the interceptor is registered.
            if (superclass != null && superclass != Object.class &&
                !scriptSandbox.isAllowed(superclass)) 
            {
                throw new DataplaneGroovyCannotSubclassRestrictedClassSecurityException(
                    "Access denied: script may not declare a class (" +
                    clazz.getName() + ") that subclasses the restricted type " + superclass.getName(),
                    null);
            }
        }

        // Allow the loaded classes
        scriptSandbox.allowClasses(loadedClasses);

        // Give the sandbox the script's class loader
        scriptSandbox.setClassLoader(loader);
    }

    /**
     * Enable the sandbox interceptor if sandboxing is enabled.
     *
     * @param sandboxEnabled         whether the sandbox is enabled for this
     *                               object's script
     * @param sandbox                the script's interceptor
     */
    private void registerSandbox(
        boolean sandboxEnabled, GroovySandboxFilter sandbox)
    {
        if (sandboxEnabled)
        {
            sandbox.register();
        }
    }

    /**
     * Disable the sandbox interceptor if sandboxing is enabled, and clean up
     * the script timing state.
     *
     * @param sandboxEnabled         whether the sandbox is enabled for this
     *                               object's script
     * @param options                the script's sandbox
     */
    private void unregisterSandbox(
        boolean sandboxEnabled, GroovySandboxFilter options)
    {
        // Timing state is cleared even when the sandbox is off, so callers rely on this method for
        // that cleanup too.
        if (sandboxEnabled)
        {
            options.unregister();
        }
        TimeUtil.cleanup();
    }

    /**
     * Creates a new script sandbox object from the permitted classes.
     *
     * @return a new sandbox object
     */
    private GroovySandboxFilter createSandbox()
    {
        // A new filter is built per call. Its allowed-class list grows with each script's own
        // classes and must not be shared between runs.
        return new GroovySandboxFilter(this.sandboxAccessibleClasses, this.sandboxAllowedClassNames);
    }

    /**
     * Sets up the default ImportCustomizer used when constructing the
     * compiler configuration classes.
     */
    private void setUpImportCustomizer()
    {
        log.debug("Setting up the Groovy ImportCustomizer");

        // Set up a throwaway sandbox to process options that have already been loaded
        final GroovySandboxFilter throwawayOptions = this.createSandbox();

        // The flag is reset with each new customizer, so the first compilation using it is
        // serialized again.
        this.importCustomizerUsed = false;
        this.importCustomizer = new ImportCustomizer();

        // Whitelisted types become importable by simple name. Default allowed types get static
        // star imports, so their static members can be used unqualified.
        for (Class type : throwawayOptions.getWhitelistedTypes())
        {
            this.importCustomizer.addImport(type.getSimpleName(), type.getName());
        }
        for (Class type : throwawayOptions.getDefaultAllowedTypes())
        {
            this.importCustomizer.addStaticStars(type.getName());
        }
    }

    /**
     * Gets a pre-created and configured ImportCustomizer covering the classes
     * that are allowed into scripts as part of the Groovy scripting
     * sandbox. Note that this cannot be created until the annotated and
     * non-annotated classes have been loaded.
     *
     * @return the default ImportCustomizer
     */
    private ImportCustomizer getImportCustomizer()
    {
        return this.importCustomizer;
    }

    /**
     * Determines if the sandbox is enabled for a script. In other words,
     * it must not be explicitly disabled using {@link #setSandboxEnabled}
     * and neither the calling nor the owning user may be in any of the
     * groups for which the sandbox is disabled. Anonymous users
     * ({@code user == null}) are never exempt from the sandbox.
     *
     * @param callingUser                    the user running a script
     * @param owningUser                     the owner of a script
     * @return {@code this.sandboxEnabled} if the sandbox has not been
     *         disabled for either owning or executing the script;
     *         {@code false} otherwise
     */
    private boolean isSandboxEnabled(AppUser callingUser, AppUser owningUser)
    {
        // Either user in a disabled group turns the sandbox off. When setSandboxEnabled(false) has
        // been called, it is off for everyone.
        boolean sandboxEnabled = this.sandboxEnabled;
        final boolean sandboxDisabledForCaller = this.isDisabledForUser(callingUser);
        final boolean sandboxDisabledForOwner = this.isDisabledForUser(owningUser);
        if (sandboxDisabledForCaller || sandboxDisabledForOwner)
        {
            sandboxEnabled = false;
            log.debug("The Groovy sandbox was disabled by permissions of calling user {}: {}; " +
                "by owning user {}: {}",
                callingUser, new Boolean(sandboxDisabledForCaller),
                owningUser, new Boolean(sandboxDisabledForOwner));
        }
        return sandboxEnabled;
    }

    /**
     * Compiles a script class. Effectively a wrapper for
     * {@code GroovyClassLoader#parseClass(GroovyCodeSource, boolean)}.
     * <p>
     * Compilations using the shared import customizer are serialized
     * until that customizer has been used in one compilation.
     *
     * @param loader                 loader to load the script class into
     * @param contents               chunk of code for the script to compile
     * @param configuration          the compiler configuration to use
     * @return the compiled script class
     */
    private Class parseClass(GroovyClassLoader loader, GroovyCodeSource contents,
        CompilerConfiguration configuration)
    {
        // Enable the worker thread to wait until the ImportCustomizer can be used
        boolean shouldLock = false;
        // Only compilations that include the shared ImportCustomizer take the lock, and only until
        // one of them has completed. After that, compilations run concurrently. Configurations
        // with their own ImportCustomizer, as in executeSystemScript, never lock.
        if (this.hasImportCustomizer(configuration) && !this.importCustomizerUsed)
        {
            shouldLock = true;
        }

        if (shouldLock)
        {
            this.parseLock.lock();
        }
        try
        {
            // Passing false stops the loader from caching the class under its code source name.
            // Every user script is compiled under the same name.
            final Class ret = loader.parseClass(contents, false);
            if (shouldLock)
            {
                // The flag is set only after a successful parse. A failing first compilation
                // leaves later ones locking until one succeeds.
                this.importCustomizerUsed = true;
            }
            return ret;
        }
        finally
        {
            if (shouldLock)
            {
                this.parseLock.unlock();
            }
        }
    }

    /**
     * Returns whether the given {@code configuration} uses the
     * shared import customizer {@link #getImportCustomizer}.
     * @param configuration {@code configuration}
     * @return whether an import customizer is present
     */
    private boolean hasImportCustomizer(CompilerConfiguration configuration)
    {
        final List<CompilationCustomizer> customizers =
            configuration.getCompilationCustomizers();
        final ImportCustomizer importCustomizer = this.getImportCustomizer();
        for (CompilationCustomizer customizer : customizers)
        {
            // This is an identity check, so only the shared instance from setUpImportCustomizer
            // counts. Another ImportCustomizer with the same imports does not.
            if (customizer == importCustomizer)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the Groovy environment does not expose a
     * {@code String.execute()} method to scripts.
     */
    private void checkGroovyEnvironment()
    {
        final MetaClass metaClass =
            GroovySystem.getMetaClassRegistry().getMetaClass(String.class);

        // String.execute() starts an operating system process from a string. If the metaclass
        // offers it, startup is refused.
        if (metaClass.getMetaMethod("execute", new Object[0]) != null)    // can execute a system command
        {
            throw new IllegalStateException(
                "Dataplane could not initialize because the Groovy environment was not set up properly. " +
                "Please contact Contoso Support. " +
                "(Are you using a supported JVM and application server?)");
        }
    }
}
