/*
 * Keeps an in-memory list of Revisable records, stamping each with a rising version number and the
 * current time as it is registered. It also gathers diagnostic details into string maps: the app,
 * its indexer tables, tasks, threads and the host Jira. Each get...Info method builds its own
 * insertion-ordered map from injected managers or Jira components, so callers see keys in the
 * order they were put. logAppInfo sends those maps to the log and exportAppInfo writes them to a
 * text file under the Jira home export directory, both in the same section order with dashed
 * separator lines between sections. The only mutable state is the record list and its id counter.
 */
package com.syverix.dataplane.admin.audit;

import com.syverix.dataplane.ExtensionState;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ao.entities.ReportScheduleEntity;
import com.syverix.dataplane.ArtStatePropertyStore;
import com.syverix.dataplane.ColumnDescriptor;
import com.syverix.dataplane.DataplaneSchemaManager;
import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.Revisable;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.cluster.ClusterManagerProxy;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.indexer.PersistedIndexerStatus;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.schedule.ReportScheduleManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.task.AppTaskManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtils;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class keeps the 'audit trail' of dataplane events that occur in the system, and
 * collects diagnostic information about the app.
 *
 * It can log the audit records and app info to the log file, and export the app info to an
 * external text file.
 */
@Component
public class AuditManager
{
    private static final Logger logger = LoggerFactory.getLogger(AuditManager.class);

    /**
     * Shared formatter for task start and finish times and the indexer's last-processed time, so
     * all of them print with second resolution on a 24-hour clock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //
    // MEMBERS
    //

    private AppUtil appUtil;
    /**
     * Injected collaborators are set once in the constructor and only read afterwards; none of
     * them is replaced at runtime.
     */
    private SystemInfoUtils systemInfoUtils;
    private ArsenaleConnectionFactory connectionFactory;
    private AppTaskManager appTaskManager;
    private ElectionManager electionManager;
    private ClusterManagerProxy clusterManagerProxy;
    private AppLicenseManager appLicenseManager;
    private CustomFieldTrackerManager customFieldTrackerManager;
    private ArtStateTablesManager artStateTablesManager;
    private SavedReportManager savedReportManager;
    private ReportScheduleManager reportScheduleManager;
    private IndexerManager indexerManager;
    private I18nResolver i18nResolver;
    /**
     * Next version number handed out by nextId; it starts at 1, grows by one per registered record
     * and is never reset.
     */
    private long nextAuditId;

    /**
     * Holds every record passed to register, in registration order. Nothing in this class removes
     * entries, so the list only grows, and only logAuditRecords reads it.
     */
    private List<Revisable> records;


    //
    // CONSTRUCTORS
    //

    public AuditManager(
        AppUtil appUtil,
        @ComponentImport SystemInfoUtils systemInfoUtils,
        ArsenaleConnectionFactory connectionFactory,
        AppTaskManager appTaskManager,
        ElectionManager electionManager,
        ClusterManagerProxy clusterManager,
        AppLicenseManager appLicenseManager,
        CustomFieldTrackerManager customFieldTrackerManager,
        ArtStateTablesManager artStateTablesManager,
        SavedReportManager savedReportManager,
        ReportScheduleManager reportScheduleManager,
        IndexerManager indexerManager,
        @ComponentImport I18nResolver i18nResolver)
    {
        this.appUtil = appUtil;
        this.systemInfoUtils = systemInfoUtils;
        this.connectionFactory = connectionFactory;
        this.appTaskManager = appTaskManager;
        this.electionManager = electionManager;
        this.clusterManagerProxy = clusterManager;
        this.appLicenseManager = appLicenseManager;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.artStateTablesManager = artStateTablesManager;
        this.savedReportManager = savedReportManager;
        this.reportScheduleManager = reportScheduleManager;
        this.indexerManager = indexerManager;
        this.i18nResolver = i18nResolver;

        this.nextAuditId = 1;
        this.records = new ArrayList<Revisable>();
    }


    /**
     * Post-increment returns the current counter and then advances it, so the first call yields 1
     * and the second yields 2.
     */
    private Long nextId()
    {
        return nextAuditId++;
    }

    private Date currentTimestamp()
    {
        return new Date();
    }

    /**
     * Mutates the given record before storing it: its version comes from nextId and its updated
     * time is now, so versions follow registration order. The same object is kept, so later
     * changes made through the caller's reference also show up in logAuditRecords.
     */
    public void register(Revisable revisableRecord)
    {
        revisableRecord.setVersion(nextId());
        revisableRecord.setUpdated(currentTimestamp());

        records.add(revisableRecord);
    }

    /**
     * Logs only each record's key, one line per record in registration order, between banner
     * lines; with no records only the banners appear.
     */
    public void logAuditRecords()
    {
        logger.info("---------------------------------------------------------");
        logger.info("*** DATAPLANE AUDIT RECORDS");
        logger.info("---------------------------------------------------------");

        for (Revisable auditRecord : records)
        {
            logger.info(auditRecord.getKey());
        }

        logger.info("---------------------------------------------------------");
    }

    /**
     * Keys are fixed labels, and the LinkedHashMap keeps them in the order put, which is the order
     * in which they are logged and exported.
     */
    public Map<String,String> getAppConfigInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        map.put("Version", VersionInfo.getVersionString());
        map.put("Build", AppUtil.getGitBuild(i18nResolver));
        map.put("Build Date", VersionInfo.getBuildDate().toString());
        map.put("License Org", appLicenseManager.getLicenseOrg());
        map.put("License SEN", appLicenseManager.getLicenseSen());
        map.put("License Type", appLicenseManager.getLicenseType());
        map.put("License Creation", appLicenseManager.getLicenseCreationDate());
        map.put("License Expiration", appLicenseManager.getLicenseExpirationDate());

        return map;
    }

    /**
     * The first entry is the count of tracked fields, followed by one entry per field keyed by its
     * numeric id and valued by its name. For example, id 10010 named Team gives key "Custom Field
     * (id=10010)" with value Team. Because keys are built from ids, two descriptors sharing an id
     * leave a single entry.
     */
    public Map<String,String> getCustomFieldsTrackedInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        Map<String,ColumnDescriptor> trackedCustomFields = customFieldTrackerManager.getCustomFieldMappingForIndexing();
        map.put("Custom Fields Indexed", Integer.toString(trackedCustomFields.size()));

        for (Map.Entry<String,ColumnDescriptor> entry : trackedCustomFields.entrySet())
        {
            ColumnDescriptor cd = entry.getValue();
            long customFieldId = cd.getId();

            map.put("Custom Field (id=" + Long.toString(customFieldId) + ")", cd.getName());
        }

        return map;
    }

    public Map<String,String> getAppUserDataInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        Integer numSavedReports = savedReportManager.getNumSavedReports();

        map.put("Saved Reports", numSavedReports.toString());

        return map;
    }

    /**
     * The count line comes from getNumReportSchedules, while the per-schedule lines come from a
     * separate call that lists all entities, so the two values are read independently.
     */
    public Map<String,String> getAppReportSchedulesInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        Integer numSchedules = reportScheduleManager.getNumReportSchedules();
        map.put("Report Schedules", numSchedules.toString());

        List<ReportScheduleEntity> schedules = reportScheduleManager.getAllReportScheduleEntities();

        int n = 0;

        for (ReportScheduleEntity e : schedules)
        {
            String value = String.format(
                "report=%s, owner=%s, freq=%s, days/time=%s/%s, numSub=%d",
                    e.getReportId(),
                    e.getOwner(),
                    e.getFrequency(),
                    e.getDays(),
                    e.getTime(),
                    e.getSubscribers().length
                );

            // n++ numbers the keys from zero, so three schedules give Schedule 0, Schedule 1 and
            // Schedule 2; the distinct keys stop the map from merging entries.
            map.put("Schedule " + n++, value);
        }

        return map;
    }

    public Map<String,String> getAppIndexerInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        // -1 and null mark values never read. If a SQLException is thrown partway, everything
        // assigned before it keeps its real value and the rest show as -1, or as "null" inside the
        // artstateproperty line, because %s prints null that way.
        long issueStateRows = -1;
        long stateMapRows = -1;
        long issueStateCustomFieldRows = -1;
        long artStateRows = -1;
        long processedChangegroupRows = -1;
        long customFieldIdRows = -1;
        String processed = null;
        long version = -1;
        String indexerStatus = null;
        String extensionState = null;

        Map<String,Integer> hEntries = null;
        Map<String,Integer> hIssues = null;

        // Declared outside the try so the finally block can reach it whichever step fails.
        PooledConnection pc = null;

        try
        {
            pc = connectionFactory.getDefaultConnection();

            DataplaneSchemaManager schemaManager = artStateTablesManager.getArtStateTables();
            ArtStatePropertyStore artStateProperty = schemaManager.getArtStateStore();

            Calendar cal = artStateProperty.getLastProcessedDate(pc);
            // An empty string means no last-processed date is stored, as distinct from null, which
            // means the read never completed.
            processed = (cal != null ? dateFormat.format(cal.getTime()) : "");

            version = artStateProperty.getVersion(pc);

            PersistedIndexerStatus status = artStateProperty.getIndexerStatus(pc);
            indexerStatus = (status != null ? status.toString() : "");

            ExtensionState ext = artStateProperty.getExtensionState(pc);
            extensionState = (ext != null ? ext.toString() : "");

            issueStateRows = schemaManager.getIssueStateTable().count(pc);
            stateMapRows = schemaManager.getStateMapTable().count(pc);
            issueStateCustomFieldRows = schemaManager.getIssueStateCustomFieldTable().count(pc);
            artStateRows = schemaManager.getArtStateStore().count(pc);
            customFieldIdRows = schemaManager.getCustomFieldIdTable().count(pc);
            processedChangegroupRows = schemaManager.getProcessedChangegroupTable().count(pc);
            hEntries = schemaManager.getStateMapTable().getEntryCounts(pc);
        }
        catch (SQLException e)
        {
            // ignore these exceptions
        }
        finally
        {
            // Runs on both success and failure. Only SQLException is swallowed above, so any other
            // exception still reaches this close and then propagates to the caller.
            AppUtil.optionallyCloseConnectionEatExceptions(pc);
        }

        // These three values come from the indexer manager rather than the database, so they are
        // filled in even when the SQL reads above failed.
        map.put("Indexer Status", indexerManager.getIndexerStatus());
        map.put("Indexer Internal State", indexerManager.getIndexerInternalState().toString());
        map.put("Indexer External State", indexerManager.getIndexerExternalState().toString());

        map.put("artstateproperty",
            String.format(
                "version=%d, processed=%s, indexerStatus=%s, extensionState=%s",
                version, processed, indexerStatus, extensionState
            )
        );

        map.put("artstate Rows", Long.toString(issueStateRows));
        map.put("artstatemap Rows", Long.toString(stateMapRows));
        map.put("artstatecf Rows", Long.toString(issueStateCustomFieldRows));
        map.put("artstatecfdata Rows", Long.toString(artStateRows));
        map.put("artstatecfid Rows", Long.toString(customFieldIdRows));
        map.put("artstateprocessed Rows", Long.toString(processedChangegroupRows));

        // hEntries stays null if the entry-count read did not complete, and then no per-key lines
        // are added; otherwise each key gets one line prefixed "artstatemap Entries ".
        if (hEntries != null)
        {
            for (Map.Entry<String,Integer> entry : hEntries.entrySet())
            {
                map.put("artstatemap Entries " + entry.getKey(), entry.getValue().toString());
            }
        }

        if (hIssues != null)
        {
            for (Map.Entry<String,Integer> entry : hIssues.entrySet())
            {
                map.put("artstatemap Issues " + entry.getKey(), entry.getValue().toString());
            }
        }

        return map;
    }

    /**
     * Builds one line per task from the task manager. A missing start or finish time prints as an
     * empty string, and elapsed time prints as a whole number with an ms suffix.
     */
    private String describeTask(Identifiable task)
    {
        Date start = appTaskManager.getTaskStarted(task);
        Date finish = appTaskManager.getTaskFinished(task);

        String s = String.format(
            "%s, running=%b, start=%s, finish=%s, elapsed=%dms",
                appTaskManager.getTaskDescription(task),
                appTaskManager.isTaskRunning(task),
                (start != null ? dateFormat.format(start) : ""),
                (finish != null ? dateFormat.format(finish) : ""),
                appTaskManager.getTaskElapsedRunTime(task)
            );

        return s;
    }

    /**
     * Thread name plus its Thread.State name, e.g. "main, state=RUNNABLE".
     */
    private String describeThread(Thread t)
    {
        String s = String.format(
            "%s, state=%s",
                t.getName(),
                t.getState().toString()
            );

        return s;
    }

    /**
     * Task keys differ by mode. When clustered, the master node name is added and keys carry this
     * node's id in quotes, e.g. node n1 and task 7 give "'n1' Task 7". Otherwise keys read "Task
     * (id=7)". In both modes the count entry comes before the per-task entries.
     */
    public Map<String,String> getAppRuntimeInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        boolean clustered = clusterManagerProxy.isClustered();
        map.put("Clustered", Boolean.toString(clustered));

        if (clustered)
        {
            map.put("Master Node", electionManager.getMasterNodeName());

            String thisNodeId = clusterManagerProxy.getNodeId();

            Collection<Identifiable> tasks = appTaskManager.getAllTasks();
            map.put("'" + thisNodeId + "' Registered App Tasks", Integer.toString(tasks.size()));

            for (Identifiable task : tasks)
            {
                map.put("'" + thisNodeId + "' Task " + task.getId(), describeTask(task));
            }
        }
        else
        {
            Collection<Identifiable> tasks = appTaskManager.getAllTasks();
            map.put("Registered App Tasks", Integer.toString(tasks.size()));

            for (Identifiable task : tasks)
            {
                map.put("Task (id=" + task.getId() + ")", describeTask(task));
            }
        }

        // The JVM in some cases may not let us access all threads, so try to guard this
        try
        {
            // If the JVM refuses with SecurityException, the whole thread section, count included,
            // is left out and the map is still returned with the earlier entries.
            Set<Thread> threads = AppUtil.getAllThreads();

            map.put("JVM Threads", Integer.toString(threads.size()));
            for (Thread t : threads)
            {
                map.put("Thread (id=" + Long.toString(t.getId()) + ")", describeThread(t));
            }
        }
        catch (SecurityException ignore)
        {
        }

        return map;
    }

    /**
     * Database Type joins the name and version parts; e.g. name X, major 12 and minor 4 give "X
     * v12.4".
     */
    public Map<String,String> getJiraConfigInfo()
    {
        Map<String,String> map = new LinkedHashMap<String,String>();

        map.put("Jira Version", appUtil.getJiraVersion());
        map.put("Jira Build", Integer.toString(appUtil.getJiraBuildNumber()));
        map.put("Application Server", systemInfoUtils.getAppServer());
        map.put("Database Type",
            connectionFactory.getDatabaseServerName() + " v" +
            connectionFactory.getDatabaseServerVersionMajor() + "." +
            connectionFactory.getDatabaseServerVersionMinor());

        return map;
    }

    /**
     * Builds a new ExtendedSystemInfoUtilsImpl on each call, using the I18nHelper of the current
     * authentication context, and returns its usage-stats map itself rather than copying it into a
     * LinkedHashMap.
     */
    public Map<String,String> getJiraUsageInfo()
    {
        I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        ExtendedSystemInfoUtils esiUtils = new ExtendedSystemInfoUtilsImpl(i18nHelper);

        return esiUtils.getUsageStats();
    }

    /**
     * Same construction as getJiraUsageInfo, but returns the system properties map instead of
     * usage stats.
     */
    public Map<String,String> getSystemInfo()
    {
        I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
        ExtendedSystemInfoUtils esiUtils = new ExtendedSystemInfoUtilsImpl(i18nHelper);

        return esiUtils.getProps();
    }

    private void logMap(Map<String,String> map)
    {
        logMapWithPrefix(map, "");
    }

    /**
     * The Object array form hands slf4j three arguments for the three placeholders. Each entry
     * logs as prefix, key, colon, value, so prefix "Jira " and key K give "Jira K: value".
     */
    private void logMapWithPrefix(Map<String,String> map, String prefix)
    {
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            logger.info("{}{}: {}", new Object[] { prefix, entry.getKey(), entry.getValue() });
        }
    }

    /**
     * Section order here matches exportAppInfo, so keep the two in step when adding a section.
     * Each map is built at call time, so the log reflects the state at that moment.
     */
    public void logAppInfo()
    {
        Date now = new Date();

        logger.info("---------------------------------------------------------");
        logger.info("*** DATAPLANE APP INFO - " + now.toString());
        logger.info("---------------------------------------------------------");

        logMap(getAppConfigInfo());

        logger.info("---------------------------------------------------------");

        logMap(getAppUserDataInfo());

        logger.info("---------------------------------------------------------");

        logMap(getAppReportSchedulesInfo());

        logger.info("---------------------------------------------------------");

        logMap(getAppIndexerInfo());

        logger.info("---------------------------------------------------------");

        logMap(getCustomFieldsTrackedInfo());

        logger.info("---------------------------------------------------------");

        logMap(getAppRuntimeInfo());

        logger.info("---------------------------------------------------------");

        logMap(getJiraConfigInfo());

        logger.info("---------------------------------------------------------");

        // Only the usage stats get the "Jira " prefix, which sets them apart from the system
        // properties section that follows.
        logMapWithPrefix(getJiraUsageInfo(), "Jira ");

        logger.info("---------------------------------------------------------");

        logMap(getSystemInfo());

        logger.info("---------------------------------------------------------");
    }

    /**
     * The timestamp has minute resolution, so two exports in the same minute get the same name and
     * the later FileOutputStream overwrites the earlier file.
     */
    private String createExportFileName()
    {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmm");
        Date now = new Date();

        return "arsenale-dataplane-support-" + f.format(now) + ".txt";
    }

    /**
     * Places the file in the export folder under the Jira home directory, resolved through
     * AppUtil.
     */
    private String resolveExportFilePath()
    {
        return appUtil.getPathWithinJiraHomeDirectory("export", createExportFileName());
    }

    private void writeMap(Map<String,String> map, OutputStreamWriter w) throws IOException
    {
        writeMapWithPrefix(map, "", w);
    }

    /**
     * Writes no line break itself; each entry lands on its own line only because exportAppInfo
     * passes a LineTerminatingWriter, which appends "\n" to every write(String). With a plain
     * OutputStreamWriter all entries would run together.
     */
    private void writeMapWithPrefix(Map<String,String> map, String prefix, OutputStreamWriter w) throws IOException
    {
        for (Map.Entry<String,String> entry : map.entrySet())
        {
            w.write(prefix + entry.getKey() + ": " + entry.getValue());
        }
    }

    /**
     * Only write(String) is overridden, so only whole-String writes gain the newline; char,
     * char-array and offset writes pass through unchanged. super.write goes to the inherited
     * overloads, so the newline is added once.
     */
    public class LineTerminatingWriter extends OutputStreamWriter
    {
        public LineTerminatingWriter(OutputStream out, Charset cs)
        {
            super(out, cs);
        }

        @Override
        public void write(String s) throws IOException
        {
            String sTerm = s + "\n";
            super.write(sTerm);
        }
    }


    /**
     * Computes a fresh name from the current minute on each call, so it names the file
     * exportAppInfo writes only when both run in the same minute.
     */
    public String getExportAppInfoFilePath()
    {
        return resolveExportFilePath();
    }

    /**
     * FileOutputStream creates or truncates the file, and the text is written as UTF-8 in the same
     * section order as logAppInfo. Only IOException is caught and logged, and the streams are
     * closed after the last separator.
     */
    public void exportAppInfo()
    {
        try
        {
            String exportFilePath = resolveExportFilePath();
            Date now = new Date();

            logger.info("Exporting App Info to: {}", exportFilePath);

            File f = new File(exportFilePath);
            FileOutputStream fos = new FileOutputStream(f);
            OutputStreamWriter w;

            // Must be the line-terminating subclass, because every w.write call here, separators
            // included, relies on it for its trailing newline.
            w = new LineTerminatingWriter(fos, Charset.forName("UTF-8"));
            w.write("---------------------------------------------------------");
            w.write("*** DATAPLANE APP INFO - " + now.toString());
            w.write("---------------------------------------------------------");

            writeMap(getAppConfigInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getAppUserDataInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getAppReportSchedulesInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getAppIndexerInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getCustomFieldsTrackedInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getAppRuntimeInfo(), w);

            w.write("---------------------------------------------------------");

            writeMap(getJiraConfigInfo(), w);

            w.write("---------------------------------------------------------");

            writeMapWithPrefix(getJiraUsageInfo(), "Jira ", w);

            w.write("---------------------------------------------------------");

            writeMap(getSystemInfo(), w);

            w.write("---------------------------------------------------------");

            w.close();
            fos.close();

            logger.info("App Info export complete!");
        }
        catch (IOException e)
        {
            logger.error("App Info export failed: {}", e);
        }
    }
}
