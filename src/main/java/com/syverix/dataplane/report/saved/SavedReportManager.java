/*
 * Stores, reads, shares and upgrades saved reports, which are held as ActiveObjects entities keyed
 * by a random GUID, with the user's report options stored as XStream XML. Public operations first
 * look up a record by GUID. They then check the caller's rights with getHighestAccessForReport:
 * the owner gets ALL, a matching group share or browsable-project share gives VIEW, and anyone
 * else gets NONE. After that they read or rewrite the entity and its permission rows. Listing
 * collects visible report IDs from ownership, project shares and group shares through batched IN
 * queries, then builds property objects for each report. Favorites are a per-user collection named
 * ".favorites", joined to reports by link entities. upgradeSavedReports holds a named lock while
 * it applies each pending upgrade task to every report's options and advances the persisted
 * version.
 */
package com.syverix.dataplane.report.saved;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ao.entities.SavedReportCollectionEntity;
import com.syverix.dataplane.ao.entities.SavedReportCollectionLinkEntity;
import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.ao.entities.SavedReportPermissionEntity;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.ReportConfigs;
import com.syverix.dataplane.SavedReportConfig;
import com.syverix.dataplane.ReportServiceContainer;
import com.syverix.dataplane.UpgradeTask;
import com.syverix.dataplane.FileConstants;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.query.result.AnnotatedDataColumn;
import com.syverix.dataplane.query.views.QueryColumn;
import com.syverix.dataplane.report.BasicReportProperties;
import com.syverix.dataplane.report.InvalidUserException;
import com.syverix.dataplane.report.ReportFormat;
import com.syverix.dataplane.report.ReportProperties;
import com.syverix.dataplane.report.ReportSharing;
import com.syverix.dataplane.report.ReportTemplateManager;
import com.syverix.dataplane.report.config.ReportConfigSelection;
import com.syverix.dataplane.report.schedule.InvalidReportScheduleException;
import com.syverix.dataplane.report.schedule.ReportScheduleManager;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppProjectManager;
import com.syverix.dataplane.util.AppSearchRequestService;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.AuthorizationManager;
import com.syverix.dataplane.util.PermissionException;
import com.syverix.dataplane.util.UserDateHelper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import lombok.SneakyThrows;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Every field is assigned only in the constructor, so the instance keeps no per-request state. The
 * current user, their groups and their browsable projects are looked up again on each call.
 */
@Component
public class SavedReportManager
{
    private static final Logger logger = LoggerFactory.getLogger(SavedReportManager.class);

    private ActiveObjects activeObjects;
    private I18nResolver i18nResolver;
    private ReportTemplateManager reportTemplateManager;
    private ReportScheduleManager reportScheduleManager;
    private AppUserManager appUserManager;
    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
    private ConfigManager configManager;
    private DelegatingDataManager delegatingDataManager;
    private ArsenaleConnectionFactory connectionFactory;
    private CustomFieldTrackerManager customFieldTrackerManager;
    private UserDateHelper userDateHelper;
    /**
     * The single XStream instance built by createXStream both writes option XML in
     * serializeOptions and reads it back in getReportConfig and upgradeSavedReports. Its aliases
     * and annotations therefore decide both how stored XML looks and how it is parsed.
     */
    private XStream xstream;
    private AppSearchRequestService appSearchRequestService;
    private AppProjectManager appProjectManager;
    private ProjectManager projectManager;
    /**
     * Read once at construction from a system property that defaults to false. It chooses between
     * indented toXML output and single-line CompactWriter output in serializeOptions.
     */
    private boolean prettyPrint;
    /**
     * Always true after construction. It gates only the info-level progress lines in
     * upgradeSavedReports; the debug and error lines there are logged regardless.
     */
    private boolean logUpgradeProgress;

    /**
     * Exposes the target version that upgradeSavedReports tries to bring the persisted
     * saved-report version up to.
     */
    public int getSavedReportsVersionCurrent()
    {
        return currentVersion;
    }

    // version that saved reports are upgraded to by upgradeSavedReports()
    private static int currentVersion = 8;

    private AuthorizationManager authorizationManager;
    /**
     * Supplies the list of upgrade tasks. The list is fetched again on every upgradeSavedReports
     * run through getUpgradeTasks.
     */
    private UpgradeTaskProvider upgradeTaskProvider;

    /**
     * Parameters marked ComponentImport are obtained from the host application; the rest are
     * components of this plugin. The appPermissionAndGroupsManager parameter is stored in the
     * field named appPermissionsAndGroupsManager.
     */
    public SavedReportManager(

    @ComponentImport
    ActiveObjects activeObjects,

    @ComponentImport
    I18nResolver i18nResolver,

    ReportTemplateManager reportTemplateManager,

    ReportScheduleManager reportScheduleManager,

    AppUserManager appUserManager,

    AppPermissionsAndGroupsManager appPermissionAndGroupsManager,

    ConfigManager configManager,

    DelegatingDataManager delegatingDataManager,

    ArsenaleConnectionFactory arsenaleConnectionFactory,

    CustomFieldTrackerManager customFieldTrackerManager,

    UserDateHelper userDateHelper,

    AuthorizationManager authorizationManager,

    AppSearchRequestService appSearchRequestService,

    UpgradeTaskProvider upgradeTaskProvider,

    @ComponentImport
    ProjectManager projectManager,

    AppProjectManager appProjectManager
    )
    {
        super();
        this.activeObjects = activeObjects;
        this.i18nResolver = i18nResolver;
        this.reportTemplateManager = reportTemplateManager;
        this.reportScheduleManager = reportScheduleManager;
        this.appUserManager = appUserManager;
        this.appPermissionsAndGroupsManager = appPermissionAndGroupsManager;
        this.configManager = configManager;
        this.delegatingDataManager = delegatingDataManager;
        this.connectionFactory = arsenaleConnectionFactory;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.userDateHelper = userDateHelper;
        this.authorizationManager = authorizationManager;
        this.appSearchRequestService = appSearchRequestService;
        this.upgradeTaskProvider = upgradeTaskProvider;
        this.projectManager = projectManager;
        this.appProjectManager = appProjectManager;

        // The serializer and the pretty-print flag are set up only here, so a change to the system
        // property takes effect only when this component is constructed again.
        this.xstream = createXStream();
        this.prettyPrint = configManager.getBooleanSystemProperty("com.syverix.dataplane.xstream.prettyPrint", false);
        this.logUpgradeProgress = true;
    }

    /**
     * Builds the summary view of one record: name, description, owner, formatted and raw dates,
     * and template thumbnail and name. The two full-access flags are true only when the current
     * user's access level is ALL. It throws InvalidSavedReportException when the record's
     * reportKey has no template, and callers that list reports catch this to drop that report.
     */
    private BasicReportProperties buildBasicReportProperties(SavedReportEntity record, Set<String> browsableProjectKeys)
            throws InvalidSavedReportException
    {

        // Two profiler categories are opened in parallel. The outer pair is closed in the finally
        // block, so those sections end even when the template lookup throws.
        Profiler.startSection("loadReports", "BuildBasicReportProperties");
        Profiler.startSection("gadgetConfig", "buildReportProperties");
        try
        {

            Profiler.startSection("loadReports", "BuildBasicReportProperties:getTemplateAndUser");
            Profiler.startSection("gadgetConfig", "buildReportProperties:getTemplateAndUser");
            // getHighestAccessForReport reloads the permission rows, the user's groups and the
            // browsable projects. Each report built here therefore costs those lookups again.
            PermittedAccess access = getHighestAccessForReport(record);
            boolean hasFullAccess = access == PermittedAccess.ALL;
            String reportKey = record.getReportKey();
            ReportConfigs template = reportTemplateManager.getTemplate(reportKey);
            if (template == null)
            {
                throw new InvalidSavedReportException("Could not find the reportTemplate " + reportKey + " for saved report " + record.getGuid());
            }
            String ownerName = record.getOwner();
            // The record stores the owner's user key. When no user matches that key, the
            // properties below fall back to the raw key as the name and an empty display name.
            AppUser owner = appUserManager.getUserByKey(ownerName);
            Profiler.endSection("gadgetConfig", "buildReportProperties:getTemplateAndUser");
            Profiler.endSection("loadReports", "BuildBasicReportProperties:getTemplateAndUser");

            Profiler.startSection("loadReports", "BuildBasicReportProperties:buildRPO");
            Profiler.startSection("gadgetConfig", "buildReportProperties:buildRPO");
            String description = record.getDescription();
            Date createDate = record.getCreatedDate();
            Date modifiedDate = record.getModifiedDate();
            // A null description becomes an empty string. Each of the two dates is passed twice:
            // once formatted in the current user's style and once as the raw Date. Both access
            // booleans share the same hasFullAccess value.
            BasicReportProperties basicReportProperties = new BasicReportProperties(
                    record.getGuid(),
                    record.getName(),
                    description != null ? description : "",
                    owner != null ? owner.getName() : ownerName,
                    owner != null ? owner.getDisplayName() : "",
                    userDateHelper.formatShortDateWithTimeForCurrentUser(createDate),
                    createDate,
                    userDateHelper.formatShortDateWithTimeForCurrentUser(modifiedDate),
                    modifiedDate,
                    template.getThumbnail().toUri(),
                    reportKey,
                    template.getNameKey().toText(i18nResolver),
                    FileConstants.emptyList,
                    hasFullAccess,
                    hasFullAccess,
                    false);
            Profiler.endSection("gadgetConfig", "buildReportProperties:buildRPO");
            Profiler.endSection("loadReports", "BuildBasicReportProperties:buildRPO");
            return basicReportProperties;
        }
        finally
        {
            Profiler.endSection("gadgetConfig", "buildReportProperties");
            Profiler.endSection("loadReports", "BuildBasicReportProperties");
        }
    }

    /**
     * Adds to the basic properties the information that depends on the current user. That is their
     * own schedule and its next run time, the count of all schedules on the report, the sharing
     * lists as this user may see them, and whether the report is in their favorites.
     */
    private ReportProperties buildReportProperties(SavedReportEntity record, Set<String> browsableProjectKeys) throws InvalidSavedReportException
    {

        Profiler.startSection("loadReports", "BuildReportProperties");
        BasicReportProperties basicReportProperties = buildBasicReportProperties(record, browsableProjectKeys);

        boolean scheduled = false;
        String nextScheduledRun = "";
        String scheduledName = "";
        int numSchedules = 0;

        ReportSharing sharing;
        boolean isFavorite;
        boolean reportOwner;

        AppUser currentUser = appUserManager.getCurrentUser();
        TimeZone currentUserTimeZone = appUserManager.getCurrentUserTimeZone();

        // check if the current user is the owner of the report
        reportOwner = null != currentUser && currentUser.getKey().equalsIgnoreCase(record.getOwner());

        Date nextScheduledRunDate = null;
        // Values set before an InvalidReportScheduleException survive it. If getOptionalSchedule
        // throws, numSchedules keeps its count and scheduled stays false. If nextScheduledDate
        // throws, scheduled is already true but nextScheduledRun and scheduledName stay empty.
        try
        {
            Profiler.startSection("loadReports", "BuildReportProperties:schedules");
            // Counts the schedules of every user on this report, while the next line fetches only
            // the current user's schedule. The count can therefore be non-zero when scheduled is
            // false.
            numSchedules = reportScheduleManager.getAllReportScheduleEntities(basicReportProperties.getId()).size();
            // A null result means the current user has no schedule for this report, and scheduled
            // is derived from that.
            ReportSchedule reportSchedule = reportScheduleManager.getOptionalSchedule(currentUser, basicReportProperties.getId());
            scheduled = null != reportSchedule;
            if (scheduled)
            {
                // The next run is computed in the current user's time zone and then formatted for
                // that same user.
                nextScheduledRunDate = reportSchedule.nextScheduledDate(appUserManager, currentUserTimeZone).getTime();
                nextScheduledRun = userDateHelper.formatShortDateWithTimeForCurrentUser(nextScheduledRunDate);

                scheduledName = reportSchedule.describe(i18nResolver, userDateHelper);
            }
        }
        catch (InvalidReportScheduleException e)
        {
            // schedule details are optional; report properties are built without them
        }
        finally
        {
            Profiler.endSection("loadReports", "BuildReportProperties:schedules");
        }

        Profiler.startSection("loadReports", "BuildReportProperties:sharing");
        // The owner sees every project share. Other users see only the shares on projects they can
        // browse, and they always see group shares.
        sharing = buildSharing(record, reportOwner, browsableProjectKeys);
        Profiler.endSection("loadReports", "BuildReportProperties:sharing");
        Profiler.startSection("loadReports", "BuildReportProperties:favorite");
        isFavorite = isFavorite(record, currentUser);
        Profiler.endSection("loadReports", "BuildReportProperties:favorite");
        Profiler.endSection("loadReports", "BuildReportProperties");

        return new ReportProperties(basicReportProperties, sharing, isFavorite, scheduled, nextScheduledRun, nextScheduledRunDate, scheduledName, numSchedules);
    }

    /**
     * Turns the PermissionException thrown by the authorization check into a plain false, so
     * callers can branch instead of catching.
     */
    private Boolean isReportAdministrator(AppUser currentUser)
    {
        try
        {
            authorizationManager.verifyReportAdministratorAuthorization(currentUser);
            return true;
        }
        catch(PermissionException e)
        {
            return false;
        }
    }

    /**
     * Counts every saved report in the table, with no visibility or user filtering.
     */
    public Integer getNumSavedReports()
    {
        return activeObjects.count(SavedReportEntity.class);
    }

    /**
     * SneakyThrows lets this method throw the checked exceptions without declaring them. A null or
     * empty id gives InvalidSavedReportException, no match gives SavedReportNotFoundException, and
     * more than one match gives InvalidSavedReportException. Callers can rely on a non-null single
     * record.
     */
    @SneakyThrows
    private SavedReportEntity findReportByGuid(String id)
    {
        if (StringUtils.isEmpty(id))
        {
            throw new InvalidSavedReportException(i18nResolver.getText("com.syverix.dataplane.rest.selectedReportNotFound", id));
        }
        SavedReportEntity[] entries = activeObjects.find(SavedReportEntity.class, Query.select().where("GUID = ?", id));
        if (entries.length == 0)
        {
            throw new SavedReportNotFoundException(i18nResolver.getText("com.syverix.dataplane.rest.selectedReportNotFound", id));
        }
        if (entries.length > 1)
        {
            throw new InvalidSavedReportException("Internal error - multiple saved reports have the same ID: " + id);
        }
        return entries[0];
    }

    /**
     * Order matters here: the record is found, VIEW access is checked, and only then are
     * properties built. A caller without access gets a PermissionException before any schedule or
     * sharing data is read.
     */
    @SneakyThrows
    public ReportProperties getReportProperties(String id) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        Profiler.startSection("gadgetConfig", "recent:getReportProperties");
        try
        {
            SavedReportEntity record = findReportByGuid(id);
            checkAccess(AccessControlRequest.VIEW, record, id);
            // Browsable project keys are computed fresh for each call and then passed down to
            // buildSharing.
            return buildReportProperties(record, getBrowsableProjectKeys());
        }
        finally
        {
            Profiler.endSection("gadgetConfig", "recent:getReportProperties");
        }
    }

    /**
     * Same lookup and VIEW check as getReportProperties, but it returns only the summary
     * properties, so no schedule, sharing or favorite lookups are made.
     */
    @SneakyThrows
    public BasicReportProperties getBasicReportProperties(String id) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        Profiler.startSection("gadgetConfig", "recent:getBasicReportProperties");
        try
        {
            SavedReportEntity record = findReportByGuid(id);
            checkAccess(AccessControlRequest.VIEW, record, id);
            return buildBasicReportProperties(record, getBrowsableProjectKeys());
        }
        finally
        {
            Profiler.endSection("gadgetConfig", "recent:getBasicReportProperties");
        }
    }

    /**
     * Applies a partial update. A null or empty name keeps the old name. A null description keeps
     * the old one, while an empty string clears it. The modified date is always refreshed, and
     * sharing is replaced only when non-null. UPDATE access is granted only at level ALL, so only
     * the owner passes.
     */
    public void setReportProperties(String id, String name, String description, ReportSharing sharing) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        Date modifiedDate = new Date();
        // An anonymous caller fails here, before the report is looked up, so an unknown GUID is
        // not reported to them.
        requireCurrentUser();
        SavedReportEntity record = findReportByGuid(id);
        checkAccess(AccessControlRequest.UPDATE, record, id);

        if (name != null && !name.isEmpty())
        {
            record.setName(name);
        }
        if (description != null)
        {
            record.setDescription(description);
        }
        record.setModifiedDate(modifiedDate);
        // The record row is saved before saveSharing rewrites the permission rows, so the new name
        // and description are written even when sharing is null.
        record.save();
        if (sharing != null)
        {
            saveSharing(record, sharing);
        }
    }

    /**
     * The GUID is resolved first, so an unknown report throws even when newUserName is empty. An
     * empty name is a no-op, and an unknown user gives InvalidUserException. The stored owner is
     * the new user's key, not the name passed in, and nothing is written when that key already
     * matches.
     */
    @SneakyThrows
    public void setReportOwner(String id, String newUserName) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        SavedReportEntity savedReportRecord = findReportByGuid(id);
        if (newUserName == null || newUserName.isEmpty())
        {
            return;
        }
        AppUser newUser = appUserManager.getUserByUserName(newUserName);
        if (newUser == null)
        {
            throw new InvalidUserException("Invalid user provided.");
        }
        if (savedReportRecord.getOwner().equals(newUser.getKey()))
        {
            return;
        }
        savedReportRecord.setOwner(newUser.getKey());
        savedReportRecord.save();
    }

    /**
     * Returns the standard 36-character text form of a random UUID, such as eight hex digits, a
     * hyphen, and so on. It is used as the GUID of new reports.
     */
    private String generateGuid()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * A non-empty id updates that existing report, which must be found and must pass the UPDATE
     * check; reportKey is ignored in that case. A null or empty id creates a new report with a
     * fresh GUID, owned by the current user. Either way the GUID of the saved report is returned.
     */
    public String saveReport(String id, String name, String description, ReportSharing sharing,
            List<ReportConfigSelection> reportOptionSelections, String reportKey) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        SavedReportEntity record = null;
        Date modifiedDate = new Date();
        AppUser currentUser = requireCurrentUser();
        if (!StringUtils.isEmpty(id))
        {
            record = findReportByGuid(id);
            checkAccess(AccessControlRequest.UPDATE, record, id);

            if (name != null && !name.isEmpty())
            {
                record.setName(name);
            }
            if (description != null)
            {
                record.setDescription(description);
            }
            // Options are reserialized only when a new selection list is given. A null list keeps
            // the stored XML unchanged.
            if (reportOptionSelections != null)
            {
                record.setOptions(serializeOptions(reportOptionSelections));
            }
            record.setModifiedDate(modifiedDate);
            record.save();
        }
        else
        {
            // Creating a new report.
            id = generateGuid();

            // Creation checks three things through AppUtil.verifyArgument before anything is
            // written: a non-empty name, a reportKey known to the template manager, and a non-null
            // option list.
            AppUtil.verifyArgument(name != null && !name.isEmpty(), "Invalid reportName = '" + name + "'");

            if (description == null)
            {
                description = "";
            }

            AppUtil.verifyArgument(reportTemplateManager.getTemplate(reportKey) != null, "Invalid reportKey = '" + reportKey + "'");

            AppUtil.verifyArgument(reportOptionSelections != null,
                    "Invalid reportConfigOptionsSelections = '" + reportOptionSelections + "'");
            String reportConfigOptions = serializeOptions(reportOptionSelections);

            // The created and modified dates get the same timestamp, taken at the start of the
            // call.
            record = activeObjects.create(SavedReportEntity.class,
                    new DBParam("GUID", id),
                    new DBParam("NAME", name),
                    new DBParam("DESCRIPTION", description),

                    new DBParam("OWNER", currentUser.getKey()),

                    new DBParam("CREATED_DATE", modifiedDate),
                    new DBParam("MODIFIED_DATE", modifiedDate),
                    new DBParam("REPORT_KEY", reportKey),
                    new DBParam("OPTIONS", reportConfigOptions));
        }

        // Sharing is applied on both the update and the create path. A null sharing leaves the
        // existing permission rows as they are.
        if (sharing != null)
        {
            saveSharing(record, sharing);
        }
        return id;
    }

    /**
     * Serializes with the shared XStream configuration, so the output can be read back by the
     * fromXML calls elsewhere in this class.
     */
    private String serializeOptions(Object o)
    {
        if(prettyPrint)
        {
            return xstream.toXML(o);
        }
        else
        {
            StringWriter out = new StringWriter();
            // CompactWriter writes the XML with no indentation or line breaks, which keeps the
            // stored option text short.
            xstream.marshal(o, new CompactWriter(out));
            return out.toString();
        }
    }

    /**
     * Only a report administrator may call this. The owner, dates and option XML are stored
     * exactly as given, without reserializing, and the given GUID is kept. An existing GUID is
     * overwritten without validating name or key. A new one is created only after the name,
     * template key and options are checked.
     */
    @SneakyThrows
    public void importReport(String id, String name, String description, String owner, Date created_date, Date modified_date,
            String reportKey, String configOptions, ReportSharing sharing)
    {

        AppUser currentUser = requireCurrentUser();
        
        if (!isReportAdministrator(currentUser))
        {
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.must-be-administrator"));
        }
        
        final SavedReportEntity record;
        // haveReport checks existence only, with no access check. Combined with the administrator
        // check above, this lets the import overwrite reports owned by other users.
        if (haveReport(id))
        {
            record = findReportByGuid(id);
            record.setName(name);
            record.setDescription(description);
            record.setOwner(owner);
            record.setCreatedDate(created_date);
            record.setModifiedDate(modified_date);
            record.setReportKey(reportKey);
            record.setOptions(configOptions);
            record.save();
        }
        else
        {
            AppUtil.verifyArgument(name != null && !name.isEmpty(), "Invalid reportName = '" + name + "'");

            if (description == null)
            {
                description = "";
            }

            AppUtil.verifyArgument(reportTemplateManager.getTemplate(reportKey) != null, "Invalid reportKey = '" + reportKey + "'");

            AppUtil.verifyArgument(configOptions != null, "Invalid configOptions = '" + configOptions + "'");

            record = activeObjects.create(SavedReportEntity.class,
                    new DBParam("GUID", id),
                    new DBParam("NAME", name),
                    new DBParam("DESCRIPTION", description),

                    new DBParam("OWNER", owner),

                    new DBParam("CREATED_DATE", created_date),
                    new DBParam("MODIFIED_DATE", modified_date),
                    new DBParam("REPORT_KEY", reportKey),
                    new DBParam("OPTIONS", configOptions));
        }
        if (sharing != null)
        {
            saveSharing(record, sharing);
        }
    }

    /**
     * Replaces the report's sharing rather than merging it: all existing permission rows are
     * deleted, then one row is created per group and per project. Project keys are uppercased and
     * group names are kept as given, so projects ["abc", "Def"] are stored as "ABC" and "DEF". An
     * empty sharing leaves the report visible only to its owner.
     */
    private void saveSharing(final SavedReportEntity record, ReportSharing sharing)
    {
        SavedReportPermissionEntity[] entries = record.getPermissions();
        activeObjects.delete(entries);

        for (String group : sharing.getGroups())
        {
            SavedReportPermissionEntity permission = activeObjects.create(SavedReportPermissionEntity.class,
                    new DBParam("TYPE", "GROUP"), new DBParam("NAME", group));
            // create sets only TYPE and NAME, so the link to the report is set afterwards and then
            // saved.
            permission.setSavedReportRecord(record);
            permission.save();
        }

        for (String project : sharing.getProjects())
        {
            SavedReportPermissionEntity permission = activeObjects.create(SavedReportPermissionEntity.class,
                    new DBParam("TYPE", "PROJECT"), new DBParam("NAME", project.toUpperCase()));
            permission.setSavedReportRecord(record);
            permission.save();
        }
    }

    /**
     * Splits the permission rows into the group list and the project list used for display. Rows
     * of any other type are ignored here, whereas getReportConfig throws on them.
     */
    private ReportSharing buildSharing(final SavedReportEntity record, Boolean reportOwner, Set<String> browsableProjectKeys)
    {
        Profiler.startSection("gadgetConfig", "buildReportProperties:getReportSharing");
        ReportSharing sharing = new ReportSharing();

        // get the groups and projects to show on the UI in separate lists

        for (SavedReportPermissionEntity entries : record.getPermissions())
        {
            if (entries.getType().equals("GROUP"))
            {
                sharing.addGroup(entries.getName());
            }
            else if (entries.getType().equals("PROJECT"))
            {
                // Stored project names were uppercased by saveSharing, and here they are compared
                // as stored against the browsable keys.
                if (reportOwner || browsableProjectKeys.contains(entries.getName()))
                {
                    // only show projects the user can browse, unless they're the owner, in which case they can see everything
                    sharing.addProject(entries.getName());
                }
            }
        }
        Profiler.endSection("gadgetConfig", "buildReportProperties:getReportSharing");
        return sharing;
    }

    /**
     * Loads every collection owned by the user and returns the first whose name matches ignoring
     * case, or null when none does.
     */
    private SavedReportCollectionEntity findCollection(String name, AppUser user)
    {
        SavedReportCollectionEntity[] collections = activeObjects.find(SavedReportCollectionEntity.class, "OWNER = ?", user.getKey());
        for (SavedReportCollectionEntity collection : collections)
        {
            if (collection.getName().equalsIgnoreCase(name))
            {
                return collection;
            }
        }
        return null;
    }

    private SavedReportCollectionEntity createCollection(String name, AppUser user)
    {
        return activeObjects.create(SavedReportCollectionEntity.class,
                new DBParam("NAME", name),
                new DBParam("OWNER", user.getKey()));
    }

    /**
     * Idempotent: when the report is already in the named collection nothing is written. Otherwise
     * the collection is found or created on first use, so ".favorites" appears only when a user
     * first marks a favorite. A link row is then added.
     */
    private void addToCollection(String collectionName, AppUser user, SavedReportEntity record)
    {
        if (isInCollection(collectionName, user, record))
        {
            return;
        }

        SavedReportCollectionEntity collection = findCollection(collectionName, user);
        if (collection == null)
        {
            collection = createCollection(collectionName, user);
        }

        // The link entity is created empty, then both ends are set and saved in one save call.
        SavedReportCollectionLinkEntity collectionLink = activeObjects.create(SavedReportCollectionLinkEntity.class);
        collectionLink.setReport(record);
        collectionLink.setReportCollection(collection);
        collectionLink.save();
    }

    /**
     * Deletes every link between this collection and this report. A missing collection or a
     * missing link is a no-op.
     */
    private void removeFromCollection(String collectionName, AppUser user, SavedReportEntity record)
    {
        SavedReportCollectionEntity collection = findCollection(collectionName, user);
        if (collection == null)
        {
            // if the collection doesn't exist, then the report isn't in it
            return;
        }

        SavedReportCollectionLinkEntity[] collectionLinks = activeObjects.find(SavedReportCollectionLinkEntity.class,
                "REPORT_COLLECTION_ID = ? AND REPORT_ID = ?", collection.getID(), record.getID());
        if (collectionLinks.length > 0)
        {
            activeObjects.delete(collectionLinks);
        }
    }

    private void updateCollectionMembership(String collectionName, AppUser user, SavedReportEntity record, boolean inCollection)
    {
        if (inCollection)
        {
            addToCollection(collectionName, user, record);
        }
        else
        {
            removeFromCollection(collectionName, user, record);
        }
    }

    /**
     * Requires VIEW access to the report. Any report a user can see may be added to or removed
     * from their collections, even without edit rights.
     */
    private void updateCollectionMembershipByGuid(String collectionName, AppUser user, String id, boolean inCollection)
    {
        SavedReportEntity record = findReportByGuid(id);
        checkAccess(AccessControlRequest.VIEW, record, id);

        updateCollectionMembership(collectionName, user, record, inCollection);
    }

    /**
     * The given user owns the collection that is changed, while the VIEW check inside uses the
     * current user.
     */
    public void addToReportCollection(String reportCollection, AppUser user, String id)
    {
        updateCollectionMembershipByGuid(reportCollection, user, id, true);
    }

    /**
     * Deletes the links from every user's collections to this report. The collections themselves
     * remain, even when they become empty.
     */
    private void removeFromAllCollections(SavedReportEntity record)
    {
        SavedReportCollectionLinkEntity[] collectionLinks = activeObjects.find(SavedReportCollectionLinkEntity.class,
                "REPORT_ID = ?", record.getID());
        if (collectionLinks.length > 0)
        {
            activeObjects.delete(collectionLinks);
        }
    }

    /**
     * A null user is never in any collection. Otherwise the report's collections are scanned for a
     * name that matches ignoring case and whose owner key matches exactly.
     */
    private boolean isInCollection(String collectionName, AppUser user, SavedReportEntity record)
    {
        if (user == null)
        {
            return false;
        }
        String userKey = user.getKey();
        for (SavedReportCollectionEntity collection : record.getReportCollections())
        {
            if (collection.getName().equalsIgnoreCase(collectionName) && collection.getOwner().equals(userKey))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isFavorite(SavedReportEntity record, AppUser user)
    {
        return isInCollection(".favorites", user, record);
    }

    /**
     * A null flag means no change. true adds the report to the current user's ".favorites"
     * collection, and false removes it.
     */
    public void setIsFavoriteReport(String id, Boolean favorite)
    {
        if (favorite == null)
        {
            return;
        }
        AppUser user = requireCurrentUser();
        updateCollectionMembershipByGuid(".favorites", user, id, favorite);
    }

    /**
     * The operation a caller asks for. checkAccess compares it against the PermittedAccess level
     * of the current user.
     */
    enum AccessControlRequest
    {
        VIEW, UPDATE, DELETE
    }

    /**
     * Access levels from getHighestAccessForReport: NONE for no match, VIEW for a matching group
     * or project share, ALL for the owner.
     */
    public enum PermittedAccess
    {
        NONE, VIEW, ALL
    }

    /**
     * Returns everything needed to reload a report: the deserialized option list, the owner key as
     * stored, the sharing lists with project names exactly as stored, and two flags that are true
     * only for the owner. It throws InvalidSavedReportException when a permission row has a type
     * other than GROUP or PROJECT.
     */
    @SneakyThrows
    public SavedReportConfig getReportConfig(String id) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {

        SavedReportEntity record = findReportByGuid(id);
        checkAccess(AccessControlRequest.VIEW, record, id);

        @SuppressWarnings("unchecked")
        List<ReportConfigSelection> options = (List<ReportConfigSelection>) xstream.fromXML(record.getOptions());

        List<String> groups = new ArrayList<String>();
        List<String> projects = new ArrayList<String>();

        for (SavedReportPermissionEntity entry : record.getPermissions())
        {
            if ("GROUP".equals(entry.getType()))
            {
                groups.add(entry.getName());
            }
            else if ("PROJECT".equals(entry.getType()))
            {
                projects.add(entry.getName());
            }
            else
            {
                throw new InvalidSavedReportException("Invalid permission type: " + entry.getType());
            }
        }

        PermittedAccess access = getHighestAccessForReport(record);
        boolean viewPermission = access == PermittedAccess.ALL;
        boolean editPermission = access == PermittedAccess.ALL;

        return new SavedReportConfig(record.getGuid(), record.getReportKey(), record.getOwner(), record.getName(), record.getDescription(),
                options, new ReportSharing(groups, projects), viewPermission, editPermission);
    }

    /*
     * Finds all entities whose field matches one of the given values, querying at most 990 values at a time.
     */
    private <T extends RawEntity> List<T> findEntitiesInBatches(Class<T> type, String field, Set<?> values, String criteriaPrefix, String select,
            Object... criteriaParams)
    {
        // Values are copied from the set into a list and sliced into batches. For 2000 values the
        // slices are [0,990), [990,1980) and [1980,2000), which gives three queries. An empty set
        // runs no query and returns an empty list.
        List<Object> valueList = new ArrayList<Object>(values);
        List<T> joined = new ArrayList<T>();
        for (int start = 0; start < valueList.size(); start += 990)
        {
            int end = start + 990;
            if (end > valueList.size())
            {
                end = valueList.size();
            }
            // Results of each batch are appended. The values come from a Set, so a row's field
            // equals at most one value and batching adds no duplicate rows.
            joined.addAll(findEntitiesIn(type, field, valueList.subList(start, end), criteriaPrefix, select, criteriaParams));
        }
        return joined;
    }

    /**
     * Builds the condition as criteriaPrefix, a space, then field IN (?, ?, ...). The fixed
     * criteriaParams come first in the parameter list, followed by the values, so they line up
     * with the placeholders. For example, prefix "TYPE = ? AND ", field NAME, values [A, B] and
     * parameter "PROJECT" give "TYPE = ? AND  NAME IN (?,?)" with parameters ["PROJECT", "A",
     * "B"].
     */
    private <T extends RawEntity> List<T> findEntitiesIn(Class<T> type, String field, List<?> values, String criteriaPrefix, String select, Object... criteriaParams)
    {
        // Sized for the fixed parameters plus one entry per value, which is the exact final count.
        List<Object> collectedCriteriaParams = new ArrayList<Object>(values.size() + criteriaParams.length);
        collectedCriteriaParams.addAll(Arrays.asList(criteriaParams));

        String unnamedArgList;
        // findEntitiesInBatches never passes an empty slice, so this branch is reached only by
        // direct calls. It yields a condition that matches no rows.
        if (values.size() == 0)
        {
            // an empty value list matches nothing
            unnamedArgList = "1=0";
        }
        else
        {
            StringBuilder unnamedArgListBuilder = new StringBuilder();
            for (Object entry : values)
            {
                if (unnamedArgListBuilder.length() != 0)
                {
                    unnamedArgListBuilder.append(",");
                }
                unnamedArgListBuilder.append("?");
                collectedCriteriaParams.add(entry);
            }
            unnamedArgList = field + " IN (" + unnamedArgListBuilder.toString() + ")";
        }
        Query query;
        // A non-null select limits the loaded columns. findReportsVisibleTo uses it to load only
        // the ID and the report foreign key of permission rows.
        if (select != null)
        {
            query = Query.select(select);
        }
        else
        {
            query = Query.select();
        }
        return Arrays.asList(findEntities(type, query.where(criteriaPrefix + " " + unnamedArgList, collectedCriteriaParams.toArray())));
    }

    /**
     * Wraps activeObjects.find with an unchecked cast, so the generic helpers above can return
     * typed arrays.
     */
    @SuppressWarnings("unchecked")
    private <T extends RawEntity> T[] findEntities(final Class<T> type, final Query query)
    {
        return (T[]) activeObjects.find(type, query);
    }

    // returns the full properties of all reports visible to the current user
    public List<ReportProperties> getAllFullReportProperties()
    {
        // The browsable project keys are computed once and shared by the visibility query and by
        // every buildReportProperties call in the loop below.
        Profiler.startSection("loadReports", "GAFRP");
        Profiler.startSection("gadgetConfig", "getAllFullReportProperties");
        Profiler.startSection("loadReports", "GAFRP:getSetOfBrowsableProjectKeys");
        Set<String> browsableProjectKeys = getBrowsableProjectKeys();
        Profiler.endSection("loadReports", "GAFRP:getSetOfBrowsableProjectKeys");
        Profiler.startSection("loadReports", "GAFRP:getAllSavedReportEntities");
        List<SavedReportEntity> reports = findReportsVisibleTo(browsableProjectKeys);
        Profiler.endSection("loadReports", "GAFRP:getAllSavedReportEntities");
        List<ReportProperties> when = new ArrayList<ReportProperties>(reports.size());
        for (SavedReportEntity saved : reports)
        {
            Profiler.startSection("loadReports", "GAFRP:getTemplate");
            // Reports whose template key is unknown are skipped with a debug log. Any other report
            // that still throws InvalidSavedReportException while being built is dropped without a
            // log.
            if (reportTemplateManager.getTemplate(saved.getReportKey()) == null)
            {
                logger.debug("skipped report with unknown template key: " + saved.getReportKey());
                continue;
            }
            Profiler.endSection("loadReports", "GAFRP:getTemplate");
            try
            {
                when.add(buildReportProperties(saved, browsableProjectKeys));
            }
            catch (InvalidSavedReportException dropped)
            {
                // skip reports whose properties cannot be built
            }
        }
        Profiler.endSection("gadgetConfig", "getAllFullReportProperties");
        Profiler.endSection("loadReports", "GAFRP");
        return when;
    }

    /**
     * Same visibility query and template filter as getAllFullReportProperties, but it builds only
     * the summary properties, so there are no per-report schedule, sharing or favorite lookups.
     */
    public List<BasicReportProperties> getAllBasicReportProperties()
    {
        Profiler.startSection("gadgetConfig", "getAllBasicReportProperties");
        Set<String> browsableProjectKeys = getBrowsableProjectKeys();
        List<SavedReportEntity> reports = findReportsVisibleTo(browsableProjectKeys);
        List<BasicReportProperties> when = new ArrayList<BasicReportProperties>(reports.size());
        for (SavedReportEntity saved : reports)
        {
            if (reportTemplateManager.getTemplate(saved.getReportKey()) == null)
            {
                logger.debug("skipped report with unknown template key: " + saved.getReportKey());
                continue;
            }
            try
            {
                when.add(buildBasicReportProperties(saved, browsableProjectKeys));
            }
            catch (InvalidSavedReportException dropped)
            {
                // skip reports whose properties cannot be built
            }
        }
        Profiler.endSection("gadgetConfig", "getAllBasicReportProperties");
        return when;
    }

    /**
     * A report is visible when the current user owns it, when it is shared with a project they can
     * browse, or when it is shared with one of their groups or with %Everyone%. IDs are collected
     * into a set, so a report reached several ways is loaded once. A logged-in user is required.
     */
    private List<SavedReportEntity> findReportsVisibleTo(Set<String> browsableProjectKeys)
    {
        Profiler.startSection("gadgetConfig", "getAllReportProperties");
        Profiler.startSection("gadgetConfig", "getAllReportProperties:auth");
        AppUser currentUser = requireCurrentUser();
        Profiler.endSection("gadgetConfig", "getAllReportProperties:auth");
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db");
        // the current user's own reports are always visible
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db1");
        Set<Integer> visibleReportIds = new HashSet<Integer>();
        // Matches the owner key exactly in SQL, whereas getHighestAccessForReport compares it
        // ignoring case.
        for (SavedReportEntity saved : activeObjects.find(SavedReportEntity.class, Query.select().where("OWNER = ?", currentUser.getKey())))
        {
            visibleReportIds.add(saved.getID());
        }
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db1");

        Profiler.startSection("gadgetConfig", "getAllReportProperties:db2");
        // Finds PROJECT permission rows whose NAME is one of the browsable keys. Only the row ID
        // and the report foreign key are selected, since only the related report's ID is used.
        List<SavedReportPermissionEntity> projectPermissions = findEntitiesInBatches(SavedReportPermissionEntity.class, "NAME", browsableProjectKeys,
                "TYPE = ? AND ", "ID, SAVED_REPORT_RECORD_ID", "PROJECT");
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db2");
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db3");
        for (SavedReportPermissionEntity permissions : projectPermissions)
        {
            SavedReportEntity savedReport = permissions.getSavedReportRecord();
            // Permission rows with no related report are logged and skipped rather than failing
            // the whole listing.
            if (savedReport == null)
            {
                logger.error("Found an unexpected null related record for permission: " + permissions.getID());
                continue;
            }
            visibleReportIds.add(savedReport.getID());
        }
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db3");
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db4");
        Set<String> userGroups = getUserGroupNames();
        // getUserGroupNames returns a new set, so adding %Everyone% here changes no shared state.
        // It makes reports shared to %Everyone% visible to every logged-in user.
        userGroups.add("%Everyone%");
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db4");
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db5");
        List<SavedReportPermissionEntity> groupPermissions = findEntitiesInBatches(SavedReportPermissionEntity.class, "NAME", userGroups,
                "TYPE = ? AND ", "ID, SAVED_REPORT_RECORD_ID", "GROUP");
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db5");

        Profiler.startSection("gadgetConfig", "getAllReportProperties:db6");
        for (SavedReportPermissionEntity permissions : groupPermissions)
        {
            SavedReportEntity savedReport = permissions.getSavedReportRecord();
            if (savedReport == null)
            {
                logger.error("Found an unexpected null related record for permission: " + permissions.getID());
                continue;
            }
            visibleReportIds.add(savedReport.getID());
        }
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db6");

        // load all visible reports by id
        Profiler.startSection("gadgetConfig", "getAllReportProperties:db7");
        // An empty prefix gives a condition such as " ID IN (?,?)". A null select loads full rows
        // for the property builders.
        List<SavedReportEntity> reports = findEntitiesInBatches(SavedReportEntity.class, "ID", visibleReportIds, "", null);
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db7");
        Profiler.endSection("gadgetConfig", "getAllReportProperties:db");
        Profiler.endSection("gadgetConfig", "getAllReportProperties");
        return reports;
    }

    /**
     * Builds the full visible list, then removes in place each entry whose owner username differs,
     * ignoring case, from the current user's key.
     */
    public List<ReportProperties> getCurrentUserReportProperties()
    {
        AppUser currentUser = requireCurrentUser();
        List<ReportProperties> saved = getAllFullReportProperties();
        Iterator<ReportProperties> ii = saved.iterator();
        while (ii.hasNext())
        {
            if (!ii.next().getOwnerUsername().equalsIgnoreCase(currentUser.getKey()))
            {
                ii.remove();
            }
        }
        return saved;
    }

    /**
     * Complement of getCurrentUserReportProperties: the same visible list, but keeping only
     * entries whose owner username does not match the current user's key.
     */
    public List<ReportProperties> getOtherUsersReportProperties()
    {
        AppUser currentUser = requireCurrentUser();
        List<ReportProperties> saved = getAllFullReportProperties();
        Iterator<ReportProperties> ii = saved.iterator();
        while (ii.hasNext())
        {
            if (ii.next().getOwnerUsername().equalsIgnoreCase(currentUser.getKey()))
            {
                ii.remove();
            }
        }
        return saved;
    }

    /**
     * Keeps only reports whose template still exists and offers the HTML_GADGET format. The list
     * comes from the basic properties, so no schedule data is loaded.
     */
    public List<BasicReportProperties> getAllGadgetReportProperties()
    {
        List<BasicReportProperties> props = getAllBasicReportProperties();

        Iterator<BasicReportProperties> ii = props.iterator();
        while (ii.hasNext())
        {
            BasicReportProperties prop = ii.next();
            ReportConfigs template = reportTemplateManager.getTemplate(prop.getReportKey());
            if (template == null || template.findFormat(ReportFormat.HTML_GADGET) == null)
            {
                ii.remove();
            }
        }
        return props;
    }

    /**
     * DELETE access is granted only at level ALL, so only the owner can delete. Schedules,
     * collection links and permission rows are removed before the report row, so nothing referring
     * to the report is left. It returns true on success; any failure is thrown.
     */
    public boolean deleteReport(String id) throws SavedReportNotFoundException, InvalidSavedReportException, PermissionException
    {
        requireCurrentUser();
        SavedReportEntity record = findReportByGuid(id);
        checkAccess(AccessControlRequest.DELETE, record, id);

        reportScheduleManager.deleteAllSchedules(id);
        removeFromAllCollections(record);
        activeObjects.delete(record.getPermissions());
        activeObjects.delete(record);
        return true;
    }

    /**
     * Reports only whether a row with this GUID exists, with no access check, although a logged-in
     * user is still required.
     */
    public boolean haveReport(String id)
    {
        requireCurrentUser();
        SavedReportEntity[] records = activeObjects.find(SavedReportEntity.class, Query.select().where("GUID = ?", id));
        return records.length > 0;
    }

    /**
     * Uses the XPP3 XML driver. The element name reportConfigSelection maps to
     * ReportConfigSelection, and Map-typed fields are read back as LinkedHashMap, which keeps
     * insertion order. The two column classes have their XStream annotations registered before any
     * XML is read.
     */
    private XStream createXStream()
    {
        XStream xstream = new XStream(new Xpp3Driver());
        // Deserialization is allowed for classes matched by this package wildcard, in addition to
        // the types XStream allows by default.
        xstream.allowTypesByWildcard(new String[] { "com.syverix.dataplane.**" });
        xstream.alias("reportConfigSelection", ReportConfigSelection.class);
        xstream.addDefaultImplementation(LinkedHashMap.class, Map.class);

        // register the annotated column classes used in serialized report options
        xstream.processAnnotations(QueryColumn.class);
        xstream.processAnnotations(AnnotatedDataColumn.class);
        return xstream;
    }

    /**
     * ALL allows every request. VIEW allows only VIEW and otherwise throws a PermissionException
     * naming the report. NONE throws a login warning for anonymous callers and an access-denied
     * warning with the GUID for everyone else. SneakyThrows lets the checked PermissionException
     * escape undeclared.
     */
    @SneakyThrows
    private void checkAccess(AccessControlRequest access, SavedReportEntity record, String id)
    {
        // owners may do anything; users the report is shared with may only view it
        PermittedAccess permission = getHighestAccessForReport(record);
        switch (permission)
        {
        case ALL:
            return;
        case VIEW:
            if (access == AccessControlRequest.VIEW)
            {
                return;
            }
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.actionCannotBePerformed", record.getName()));
        case NONE:
            AppUser currentUser = getCurrentUser();
            if (currentUser == null)
            {
                throw new PermissionException(new ApplicationMessage(i18nResolver.getText("com.syverix.dataplane.error.userMustBeLoggedIn"),
                        ApplicationMessage.WARNING));
            }
            throw new PermissionException(new ApplicationMessage(i18nResolver.getText("com.syverix.dataplane.error.accessDeniedToGuid", id),
                    ApplicationMessage.WARNING));
        default:
            return;
        }
    }

    /**
     * The owner, matched by user key ignoring case, returns ALL before any permission rows are
     * read. Otherwise the scan stops at the first matching share. For example, a report with a
     * GROUP row "%Everyone%" gives VIEW to every non-owner. With no matching row the result is
     * NONE.
     */
    public PermittedAccess getHighestAccessForReport(SavedReportEntity record)
    {
        // the owner has full access; users the report is shared with by group or browsable project may view it

        AppUser currentUser = getCurrentUser();
        if (currentUser != null && currentUser.getKey().equalsIgnoreCase(record.getOwner()))
        {
            return PermittedAccess.ALL;
        }

        Boolean found = false;

        SavedReportPermissionEntity[] permissions = record.getPermissions();
        Set<String> browsableProjectKeys = getBrowsableProjectKeys();
        Set<String> userGroups = getUserGroupNames();

        for (SavedReportPermissionEntity permission : permissions)
        {
            if ("GROUP".equals(permission.getType()))
            {
                // Group names are compared exactly as stored, and %Everyone% matches without any
                // group lookup.
                if (permission.getName().equals("%Everyone%") || userGroups.contains(permission.getName()))
                {
                    // user found: in a group, either %Everyone% or specific group
                    found = true;
                    break;
                }
            }
            else if ("PROJECT".equals(permission.getType()))
            {
                // The stored project name is uppercased before the lookup, so the comparison also
                // works for rows that were not written through saveSharing.
                if (browsableProjectKeys.contains(permission.getName().toUpperCase()))
                {
                    // user found: can browse the project
                    found = true;
                    break;
                }
            }
        }

        if (found)
        {
            return PermittedAccess.VIEW;
        }

        return PermittedAccess.NONE;
    }

    /**
     * Used by every mutating and listing entry point to fail early for anonymous callers.
     * SneakyThrows lets the checked PermissionException escape undeclared.
     */
    @SneakyThrows
    private AppUser requireCurrentUser()
    {
        AppUser user = appUserManager.getCurrentUser();
        if (user == null)
        {
            throw new PermissionException(i18nResolver.getText("com.syverix.dataplane.error.mustBeLoggedInNoUrl"));
        }
        return user;
    }

    /**
     * Returns null for anonymous callers. Unlike requireCurrentUser it never throws, so access
     * checks can return NONE instead.
     */
    private AppUser getCurrentUser()
    {
        return appUserManager.getCurrentUser();
    }

    /**
     * Returns a new set of the keys of projects the current user can browse. It is rebuilt on
     * every call, and several methods call it more than once per request.
     */
    private Set<String> getBrowsableProjectKeys()
    {
        Profiler.startSection("gadgetConfig", "getSetOfBrowsableProjectKeys");
        AppUser currentUser = getCurrentUser();
        // 10 is the browse projects permission
        Collection<Project> projects = appPermissionsAndGroupsManager.getProjectObjects(10, currentUser);
        Set<String> visibleProjects = new HashSet<String>();
        for (Project project : projects)
        {
            visibleProjects.add(project.getKey());
        }
        Profiler.endSection("gadgetConfig", "getSetOfBrowsableProjectKeys");
        return visibleProjects;
    }

    /**
     * Returns a new, mutable set of the current user's group names, so callers may add to it
     * freely.
     */
    private Set<String> getUserGroupNames()
    {
        AppUser currentUser = getCurrentUser();
        Collection<Group> groups = appPermissionsAndGroupsManager.getGroupsForUser(currentUser);
        Set<String> userGroups = new HashSet<String>();
        for (Group group : groups)
        {
            userGroups.add(group.getName());
        }
        return userGroups;
    }

    /**
     * Runs the pending upgrade tasks under a lock obtained by name from delegatingDataManager, so
     * callers sharing that lock upgrade one at a time. Every exception is logged rather than
     * thrown, and the lock is always released in the finally block.
     */
    public void upgradeSavedReports()
    {
        final Lock appLock = delegatingDataManager.getLockForName(this.getClass().getName() + ".upgradeSavedReportsLock");
        PooledConnection connection = null;
        try
        {
            // The lock is taken inside the try, so the finally block's unlock also runs when
            // opening the connection throws SQLException.
            appLock.lock();
            connection = connectionFactory.getDefaultConnection();
            int persistedSavedReportsVersion = configManager.getSavedReportsVersion();
            logger.debug("Persisted saved reports version: " + persistedSavedReportsVersion + " (current=" + currentVersion + ")");

            // An equal version means there is nothing to do. A persisted version above
            // currentVersion is logged as an error and left alone, because no task can lower it.
            if (persistedSavedReportsVersion == currentVersion)
            {
                logger.debug("Saved reports version is up-to-date.");
                return;
            }
            if (persistedSavedReportsVersion > currentVersion)
            {
                logger.error("Saved reports version is newer than supported by this version of Dataplane.");
                return;
            }

            // Bundles the open connection and the service dependencies so that each task receives
            // them through initialize and upgrade.
            ReportServiceContainer serviceContainer = new ReportServiceContainer(i18nResolver, customFieldTrackerManager, reportTemplateManager,
                    connection, connectionFactory, delegatingDataManager, appPermissionsAndGroupsManager, appSearchRequestService, appProjectManager,
                    projectManager, appUserManager);

            List<UpgradeTask> upgradeTasks = getUpgradeTasks();
            for (UpgradeTask upgradeTask : upgradeTasks)
            {
                // Tasks at or below the persisted version are skipped. With persisted 6 and tasks
                // 5, 7 and 8 in that order, 5 is skipped, 7 runs from version 6, and 8 then runs
                // from version 7.
                if (persistedSavedReportsVersion >= upgradeTask.getVersion())
                {
                    logger.debug("Skipping upgrade task '{}' because it has already been run", upgradeTask.getName());
                    continue;
                }

                initializeUpgradeTask(upgradeTask, serviceContainer);

                // The report list is loaded again for each task, so every task sees the option XML
                // written by the task before it.
                SavedReportEntity[] savedReports = activeObjects.find(SavedReportEntity.class, Query.select("ID, GUID, REPORT_KEY"));
                int upgradedVersion = upgradeTask.getVersion();
                if (logUpgradeProgress)
                    logger.info("Upgrade task '{}' is updating {} saved reports to version {}", upgradeTask.getName(), savedReports.length, upgradedVersion);

                for (SavedReportEntity savedReport : savedReports)
                {
                    // A failure on one report is logged and the loop moves on to the next report.
                    // The version is still advanced once the task has visited all reports.
                    try
                    {
                        @SuppressWarnings("unchecked")
                        List<ReportConfigSelection> selections = (List<ReportConfigSelection>) xstream.fromXML(savedReport.getOptions());
                        // The task changes the deserialized selections in place and returns true
                        // when it changed anything. Only then are the options reserialized and
                        // saved.
                        if (upgradeTask.upgrade(persistedSavedReportsVersion, serviceContainer, savedReport, selections))
                        {
                            logger.debug("Rewriting saved report: " + savedReport.getGuid());
                            savedReport.setOptions(serializeOptions(selections));
                            savedReport.save();
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error("Error upgrading saved report " + savedReport.getGuid(), e);
                    }
                }

                // The version is persisted after each task, so if a later task throws, the next
                // run skips the tasks that already completed.
                configManager.setSavedReportsVersion(upgradedVersion);
                persistedSavedReportsVersion = upgradedVersion;

                if (logUpgradeProgress)
                    logger.info("Saved reports successfully upgraded to version: " + upgradedVersion);
            }
            // Logs an error when the available tasks did not bring the version up to
            // currentVersion, for example when no task has version 8.
            if(persistedSavedReportsVersion != currentVersion)
            {
                logger.error("After running upgrade tasks, saved report version was " + persistedSavedReportsVersion + " but should be " + currentVersion);
            }
        }
        catch (SQLException e)
        {
            logger.error("Could not obtain database connection to upgrade saved reports", e);
        }
        catch (Exception e)
        {
            logger.error("Could not upgrade saved reports", e);
        }
        finally
        {
            // The connection is null if acquiring it failed, and it is handed to AppUtil for
            // closing before the lock is released.
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
            appLock.unlock();
        }
    }

    /**
     * Calls initialize with the service container once per task that will run, and logs at debug
     * level how many milliseconds it took.
     */
    private void initializeUpgradeTask(UpgradeTask upgradeTask, ReportServiceContainer serviceContainer)
    {
        long start = System.currentTimeMillis();
        logger.debug("Initializing '{}'.", upgradeTask.getName());
        upgradeTask.initialize(serviceContainer);
        logger.debug("Done with initializing '{}', took {} ms.", upgradeTask.getName(), (System.currentTimeMillis() - start));
    }

    /**
     * Delegates to the provider on each call. The provider's ordering decides the order in which
     * tasks run.
     */
    private List<UpgradeTask> getUpgradeTasks()
    {
        return upgradeTaskProvider.provideTasks();
    }

}
