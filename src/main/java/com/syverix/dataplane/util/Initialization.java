/*
 * Starts, wires and stops the Dataplane components across the host's plugin lifecycle. The
 * constructor takes every manager as a required dependency. afterPropertiesSet loads cached
 * settings and logs a greeting. onStart starts the components in a fixed order, and only on its
 * first call per instance. preDestroy then shuts them down one by one, logging each failure
 * without stopping the rest, and destroy logs a farewell. possiblePluginEnabledEvent acts only
 * after onStart finished without an exception, and then only once: it upgrades saved reports and
 * schedules and turns on log mailing from system properties. The logMailingEnabled flag set there
 * decides whether preDestroy stops the log monitor.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.cluster.ClusterTableDao;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.DateTableManager;
import com.syverix.dataplane.indexer.HistoryEventProcessorManager;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.report.BackgroundReportGeneratorManager;
import com.syverix.dataplane.report.ReportRequestStateManager;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.schedule.ReportScheduleManager;
import com.syverix.dataplane.util.task.AppTaskManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Service that sets up, initializes, and shuts down the Dataplane system.
 */
@ExportAsService ({LifecycleAware.class})
@Component
public class Initialization implements LifecycleAware, DisposableBean, InitializingBean {
    /**
     * Constants
     */
    private static final Logger log = LoggerFactory.getLogger(Initialization.class);
    // System property keys read by enableLogMailingIfRequested: a comma-separated recipient list,
    // the mailing interval in minutes, and the threshold level name.
    private static final String PROP_NOTIFICATION_EMAIL = "com.syverix.dataplane.notification.email";
    private static final String PROP_NOTIFICATION_INTERVAL = "com.syverix.dataplane.notification.interval";
    private static final String PROP_NOTIFICATION_THRESHOLD = "com.syverix.dataplane.notification.threshold";
    // Used both when the interval property is absent and when it is zero or negative.
    private static final int DEFAULT_LOG_MAILING_INTERVAL_MINUTES = 60;

    private static final String LOG_SEPARATOR = "---------------------------------------------------------";

    /**
     * Required dependencies.
     */
    private ReportTemplateManager reportTemplateManager;
    // Each dependency below is set once in the constructor and checked non-null there.
    private IndexerManager indexerManager;
    private ArsenaleConnectionFactory connectionFactory;
    private AppTaskManager taskManager;
    private PluginAccessor pluginAccessor;
    private ConfigManager configManager;
    private LogMonitorManager logMonitorManager;
    private SavedReportManager savedReportManager;
    private CustomFieldTrackerManager customFieldTrackerManager;
    private BackgroundReportGeneratorManager backgroundReportGeneratorManager;
    private ReportRequestStateManager reportRequestStateManager;
    private TempFileManager tempFileManager;
    private PluginFrameworkStateManager pluginFrameworkStateManager;
    private ClusterTableDao clusterTableDao;
    private ElectionManager electionManager;
    private HistoryEventProcessorManager historyEventProcessorManager;
    private DateTableManager dateTableManager;
    private ReportScheduleManager reportScheduleManager;
    private CachedValuesConfigManager cachedValuesConfigManager;

    /**
     * Log mailing enabled or not?
     */
    private Boolean logMailingEnabled;

    /**
     * Whether or not we're ready to handle a PluginEnabled event.
     */
    private Boolean readyToHandlePluginEnabledEvent;
    // Set on the first handled PluginEnabled event so that later calls to
    // possiblePluginEnabledEvent do nothing.
    private Boolean pluginEnabledHandled;

    /**
     * Lock for synchronized access of onStart and onStop.
     */
    private static final Object onStartStopLock = new Object();
    // Per-instance call counters for onStart and onStop; only the first call of each does its
    // work, and counting is guarded by onStartStopLock.
    private int onStartCount;
    private int onStopCount;

    /**
     * Constructor.
     */
    public Initialization(ReportTemplateManager reportTemplateManager,
                          IndexerManager indexerManager,
                          ArsenaleConnectionFactory connectionFactory,
                          AppTaskManager taskManager,
                          @ComponentImport PluginAccessor pluginAccessor,
                          ConfigManager configManager,
                          CachedValuesConfigManager cachedValuesConfigManager,
                          LogMonitorManager logMonitorManager,
                          SavedReportManager savedReportManager,
                          CustomFieldTrackerManager customFieldTrackerManager,
                          TempFileManager tempFileManager,
                          BackgroundReportGeneratorManager backgroundReportGeneratorManager,
                          ReportRequestStateManager reportRequestStateManager,
                          PluginFrameworkStateManager pluginFrameworkStateManager,
                          ClusterTableDao clusterTableDao,
                          ElectionManager electionManager,
                          HistoryEventProcessorManager historyEventProcessorManager,
                          ArsenalePluginContainerManager pcm,
                          DateTableManager dateTableManager,
                          ReportScheduleManager reportScheduleManager) {
        // Objects.requireNonNull throws NullPointerException here, so a missing dependency fails
        // construction rather than a later lifecycle step.
        this.reportTemplateManager = Objects.requireNonNull(reportTemplateManager);
        this.indexerManager = Objects.requireNonNull(indexerManager);
        this.connectionFactory = Objects.requireNonNull(connectionFactory);
        this.taskManager = Objects.requireNonNull(taskManager);
        this.pluginAccessor = Objects.requireNonNull(pluginAccessor);
        this.configManager = Objects.requireNonNull(configManager);
        this.logMonitorManager = Objects.requireNonNull(logMonitorManager);
        this.savedReportManager = Objects.requireNonNull(savedReportManager);
        this.customFieldTrackerManager = Objects.requireNonNull(customFieldTrackerManager);
        this.tempFileManager = Objects.requireNonNull(tempFileManager);
        this.backgroundReportGeneratorManager = Objects.requireNonNull(backgroundReportGeneratorManager);
        this.reportRequestStateManager = Objects.requireNonNull(reportRequestStateManager);
        this.pluginFrameworkStateManager = Objects.requireNonNull(pluginFrameworkStateManager);
        this.clusterTableDao = Objects.requireNonNull(clusterTableDao);
        this.electionManager = Objects.requireNonNull(electionManager);
        this.dateTableManager = Objects.requireNonNull(dateTableManager);
        this.historyEventProcessorManager = Objects.requireNonNull(historyEventProcessorManager);
        this.reportScheduleManager = Objects.requireNonNull(reportScheduleManager);
        this.cachedValuesConfigManager = Objects.requireNonNull(cachedValuesConfigManager);

        // Both event flags start false; onStart turns on readiness and possiblePluginEnabledEvent
        // marks handling.
        this.readyToHandlePluginEnabledEvent = false;
        this.pluginEnabledHandled = false;
        this.logMailingEnabled = false;

        onStartCount = 0;
        onStopCount = 0;
    }

    /**
     * Log an intro message.
     */
    private void logIntroMessage() {
        // Called from afterPropertiesSet; paired with the outro that destroy logs.
        log.info("*** Starting Arsenale Dataplane v{} - Hello! ***",
                VersionInfo.getVersionString());
    }

    /**
     * Log an outro message.
     */
    private void logOutroMessage() {
        log.info("*** Stopped Arsenale Dataplane v{} - Bye for now! ***",
                VersionInfo.getVersionString());
    }

    /**
     * Lifecycle event - afterPropertiesSet
     */
    public void afterPropertiesSet() {
        // Load settings from plugin settings
        cachedValuesConfigManager.loadSettings();

        // Log our identity
        logIntroMessage();

        // Flush the introspection descriptors cached by PropertyUtils.
        PropertyUtils.clearDescriptors();
    }

    /**
     * Lifecycle event - onStart
     */
    public synchronized void onStart() {
        log.debug("Lifecycle event - onStart");

        // The counter is bumped before any work, so a first call that later fails still counts,
        // and a second call returns here without retrying startup.
        synchronized (onStartStopLock) {
            onStartCount++;
            if (onStartCount > 1) {
                log.warn ("Ignoring additional call to onStart (count={})", onStartCount);
                return;
            }
        }

        try {
            // Components start in this fixed order; if any of them throws, the remaining ones are
            // skipped and the catch below logs the error.
            taskManager.startup();
            cachedValuesConfigManager.startup();
            electionManager.startup();
            indexerManager.startup();
            historyEventProcessorManager.startup();
            dateTableManager.startup();
            tempFileManager.startup();
            reportTemplateManager.startup();
            reportScheduleManager.startup();

            // Set only after every startup above has returned, so a failed startup leaves
            // possiblePluginEnabledEvent a no-op.
            readyToHandlePluginEnabledEvent = true;
            enableJira60HeaderLink();
        } catch (Exception e) {
            // The exception is logged, not rethrown, so the lifecycle caller sees onStart return
            // normally.
            log.error("Could not complete Dataplane startup due to exception", e);
        }
    }

    /**
     * Lifecycle event - onStop
     */
    public synchronized void onStop() {
        log.debug("Lifecycle event - onStop");

        // Only the counting is done here; a second or later call logs a warning and returns.
        synchronized (onStartStopLock) {
            onStopCount++;
            if (onStopCount > 1) {
                log.warn ("Ignoring additional call to onStop (count={})", onStopCount);
                return;
            }
        }
    }

    /**
     * Relocate the Dataplane menu in the header of Jira 6.0 by re-initializing
     * the context provider of the header links.
     */
    private void enableJira60HeaderLink() {
        try {
            // Looks up the header plugin only when it is enabled; if it is absent the method
            // returns without change.
            Plugin enabledPlugin = pluginAccessor.getEnabledPlugin("com.atlassian.jira.jira-header-plugin");
            if (enabledPlugin == null) {
                return;
            }

            ModuleDescriptor moduleDescriptor = enabledPlugin.getModuleDescriptor("main-header-links");
            // The instanceof test also rejects null, and the cast below needs a web fragment
            // descriptor to reach its context provider.
            if (moduleDescriptor != null && (moduleDescriptor instanceof AbstractWebFragmentModuleDescriptor)) {

                AbstractWebFragmentModuleDescriptor webFragModDesc = (AbstractWebFragmentModuleDescriptor) moduleDescriptor;
                ContextProvider contextProvider = webFragModDesc.getContextProvider();

                // Maps each header menu item key to a link id; the whole map is handed to the
                // context provider's init as its parameters.
                Map<String, String> replacements = new HashMap<>();
                replacements.put("toplevel-item-dashboard", "home_link");
                replacements.put("toplevel-item-projects", "browse_link");
                replacements.put("toplevel-item-issues", "find_link");
                replacements.put("toplevel-item-greenhopper", "greenhopper_menu");
                replacements.put("toplevel-item-greenhopper-no-project", "greenhopper_menu_no_project");
                replacements.put("toplevel-item-dataplane", "dataplaneAppMenu");

                contextProvider.init(replacements);
            }
        } catch (Exception e) {
            // Any failure, including a null context provider, is logged at debug level only, so
            // startup goes on.
            log.debug("Could not relocate Dataplane menu (needed for Jira 6.0.x only)");
        }
    }

    // Only logs; no setup is done here.
    @PostConstruct
    public synchronized void postConstruct() {
        log.debug("Doing post-construct processing");
    }

    // Catches Throwable, not just Exception, so an Error from one component still lets preDestroy
    // go on to the next.
    private static void shutdownNoExceptions(Shutdownable obj) {
        try {
            obj.shutdown();
        } catch (Throwable e) {
            log.error(obj.getClass().getSimpleName() + " shutdown failed", e);
        }
    }

    // Order: report generation, request state and schedules first; then election, indexer and
    // cluster table access; then the optional log monitor, task manager and temp files; and the
    // connection factory last.
    @PreDestroy
    public synchronized void preDestroy() {
        log.debug("Doing pre-destroy processing");

        try {
            shutdownNoExceptions(backgroundReportGeneratorManager);
            shutdownNoExceptions(reportRequestStateManager);
            shutdownNoExceptions(reportScheduleManager);

            shutdownNoExceptions(electionManager);
            shutdownNoExceptions(indexerManager);
            shutdownNoExceptions(clusterTableDao);

            // The log monitor was enabled only when enableLogMailingIfRequested found recipients;
            // clearing the flag makes a repeat call skip it.
            if (logMailingEnabled) {
                shutdownNoExceptions(logMonitorManager);
                logMailingEnabled = false;
            }

            // The task manager and temp file manager are shut down inline, with the same catch-all
            // logging as shutdownNoExceptions.
            try {
                taskManager.shutdown();
            } catch (Throwable e) {
                log.error("TaskManager shutdown failed", e);
            }

            try {
                // Tells the temp file manager whether the plugin framework is shutting down.
                tempFileManager.shutdown(pluginFrameworkStateManager.isPluginFrameworkShuttingDown());
            } catch (Throwable e) {
                log.error("TempFileManager shutdown failed", e);
            }
            shutdownNoExceptions(connectionFactory);
        } catch (Exception e) {
            // Each step handles its own failure, so this outer catch is only a last guard.
            log.error("Could not pre-destroy Initialization bean", e);
        }
    }

    // Spring calls this after the @PreDestroy method; it only logs the farewell message.
    @Override
    public synchronized void destroy() {
        try {
            log.debug("Doing destroy processing");

            logOutroMessage();
        } catch (Exception e) {
            log.error("Could not destroy Initialization bean", e);
        }
    }

    /**
     * Handle a PluginEnabled event.
     */
    public void possiblePluginEnabledEvent() {
        // Events that arrive before onStart has finished, or after a failed startup, are dropped,
        // not queued.
        if (!readyToHandlePluginEnabledEvent) {
            return;
        }

        // Only the first accepted call runs the upgrades and the log mailing setup.
        if (!pluginEnabledHandled) {
            pluginEnabledHandled = true;

            log.debug("Handling equivalent of PluginEnabled event");

            // Upgrade all of the saved reports
            savedReportManager.upgradeSavedReports();
            // Both upgrades run before the cache reset and the log mailing setup below.
            reportScheduleManager.upgradeReportSchedules();

            // Reset any caches
            cachedValuesConfigManager.resetCaches();

            // Enable log mailing, if requested
            enableLogMailingIfRequested();
        }
    }

    /**
     * Enable log mailing, if the appropriate settings are present.
     */
    private void enableLogMailingIfRequested() {
        // A null recipient list, the default, leaves log mailing off.
        String notifyList = configManager.getStringSystemProperty(PROP_NOTIFICATION_EMAIL, null);
        int notifyInterval = configManager.getIntegerSystemProperty(PROP_NOTIFICATION_INTERVAL, DEFAULT_LOG_MAILING_INTERVAL_MINUTES);
        // Example: an interval property of 0 or -5 becomes 60 minutes.
        if (notifyInterval <= 0) {
            notifyInterval = DEFAULT_LOG_MAILING_INTERVAL_MINUTES;
        }
        // Defaults to ERROR when the property is not set.
        String notifyThresholdString = configManager.getStringSystemProperty(PROP_NOTIFICATION_THRESHOLD, "ERROR");

        if (notifyList != null) {
            // Entries are not trimmed, so "a, b" adds " b" with its leading space; a value made
            // only of commas, such as ",,", splits into no entries and mailing stays off.
            String[] users = notifyList.split(",");
            if (users.length > 0) {
                for (String user : users) {
                    logMonitorManager.addNotificationEmail(user);
                }

                // Interval and threshold are set before enableLogging, so mailing starts with the
                // chosen values.
                Level logLevel = convertStringToThreshold(notifyThresholdString);
                logMonitorManager.setNotificationInterval(notifyInterval);
                logMonitorManager.setNotificationThreshold(logLevel);

                log.info("Enabling Dataplane log mailing every {} minutes at level {}, for users: {}",
                        notifyInterval, logLevel.toString(), notifyList);

                logMonitorManager.enableLogging();
                // Recorded so that preDestroy knows to shut the log monitor down.
                logMailingEnabled = true;
            }
        }
    }

    /**
     * Convert a string to a threshold. Default to ERROR.
     * @param thresholdString Threshold String.
     * @return threshold
     */
    private Level convertStringToThreshold(String thresholdString) {
        // A null string is treated as ERROR without logging.
        if (thresholdString == null) {
            return Level.ERROR;
        }

        // Matching ignores case, so "warn" gives WARN; only these six names are recognised, and
        // any other text, INFO included, logs an error and falls back to ERROR.
        if ("ALL".equalsIgnoreCase(thresholdString)) {
            return Level.ALL;
        } else if ("TRACE".equalsIgnoreCase(thresholdString)) {
            return Level.TRACE;
        } else if ("DEBUG".equalsIgnoreCase(thresholdString)) {
            return Level.DEBUG;
        } else if ("WARN".equalsIgnoreCase(thresholdString)) {
            return Level.WARN;
        } else if ("ERROR".equalsIgnoreCase(thresholdString)) {
            return Level.ERROR;
        } else if ("FATAL".equalsIgnoreCase(thresholdString)) {
            return Level.FATAL;
        } else {
            log.error("Could not identify requested log mailing threshold: " + thresholdString);
            return Level.ERROR;
        }
    }
}
