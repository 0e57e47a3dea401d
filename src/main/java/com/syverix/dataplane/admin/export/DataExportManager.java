/*
 * Exports saved reports, report collections and report schedules from ActiveObjects to a
 * timestamped UTF-8 XML file in the Jira home export directory. The file also carries a references
 * section describing every user, group, custom field, project, filter and board those items point
 * at. Import reads the first matching XML file from the import directory, checks versions, warns
 * about references, then handles reports, collections and schedules in that order. The order
 * matters because collections and schedules are accepted only when their report ids appear in the
 * list of reports accepted earlier in the same run. Report options are scanned with the shared
 * regex patterns both when collecting references on export and when validating and rewriting ids
 * on import, and one XStream instance built in the constructor does all marshalling.
 */
package com.syverix.dataplane.admin.export;

import com.syverix.dataplane.NamedItem;
import com.syverix.dataplane.ReportSchedule;
import com.syverix.dataplane.VersionInfo;
import com.syverix.dataplane.admin.export.data.BoardAndQuery;
import com.syverix.dataplane.admin.export.data.DataExport;
import com.syverix.dataplane.admin.export.data.ReferencesExport;
import com.syverix.dataplane.admin.export.data.ReportScheduleExport;
import com.syverix.dataplane.admin.export.data.SavedReportCollectionExport;
import com.syverix.dataplane.admin.export.data.SavedReportExport;
import com.syverix.dataplane.ao.entities.ReportScheduleEntity;
import com.syverix.dataplane.ao.entities.SavedReportCollectionEntity;
import com.syverix.dataplane.ao.entities.SavedReportEntity;
import com.syverix.dataplane.ao.entities.SavedReportPermissionEntity;
import com.syverix.dataplane.report.ReportSharing;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.report.schedule.ReportScheduleManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.JiraAgileProxy;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DataExportManager can export many/all Data Plane data in XML format and
 * import it again (optionally as a preview only).
 */
@Component
public class DataExportManager {
    private static final Logger logger = LoggerFactory.getLogger(DataExportManager.class);
    /**
     * Each pattern captures a fixed prefix in group 1 and a numeric custom field id in group 2;
     * for example "grouping.CF10020" gives group 1 "grouping.CF" and group 2 "10020".
     * "grouping.CFH10020" is not matched by the "grouping.CF" pattern because an H, not a digit,
     * follows CF. The list is shared by collectCustomFields, validateCustomFieldRefs and
     * transformReportOptions, so a new pattern changes export, validation and rewriting together.
     */
    private static final List<Pattern> customFieldPatterns = new ArrayList<Pattern>() {{
        add(Pattern.compile("(queryView\\.customField)(\\d+)"));
        add(Pattern.compile("(queryView\\.currentCF)(\\d+)"));
        add(Pattern.compile("(queryView\\.statSumCF)(\\d+)"));
        add(Pattern.compile("(queryView\\.historicalCF)(\\d+)"));
        add(Pattern.compile("(queryView\\.flatHistoricalCF)(\\d+)"));
        add(Pattern.compile("(queryView\\.flatTransitionCF)(\\d+)"));
        add(Pattern.compile("(grouping\\.CF)(\\d+)"));
        add(Pattern.compile("(grouping\\.CFH)(\\d+)"));
    }};
    /**
     * Project, filter and board references in options use the forms "%p%<id>", "%f%<id>" and
     * "%b%<id>", with the id in group 2; for example "%p%10100" yields 10100.
     */
    private static final Pattern projectPattern = Pattern.compile("(\\%p\\%)(\\d+)");
    private static final Pattern filterPattern = Pattern.compile("(\\%f\\%)(\\d+)");
    private static final Pattern boardPattern = Pattern.compile("(\\%b\\%)(\\d+)");
    /**
     * Group 2 is the JQL text of a jql option whose selected tab is "text"; the lazy ".*?" stops
     * at the first closing sequence, so each option is captured separately. Only warnAboutJql uses
     * it.
     */
    private static final Pattern jqlPattern = Pattern.compile("(<key>jql</key><selectedValue><string>)(.*?)(</string></selectedValue><extraParameters><entry><string>selectedTab</string><string>text</string></entry></extraParameters>)");
    /**
     * Host and plugin services injected through the constructor; none of them is replaced after
     * construction.
     */
    private ActiveObjects activeObjects;
    private AppUserManager appUserManager;
    private GroupManager groupManager;
    private SavedReportManager savedReportManager;
    private ReportScheduleManager reportScheduleManager;
    private I18nResolver i18nResolver;
    private CustomFieldManager customFieldManager;
    private ProjectManager projectManager;
    private SearchRequestManager searchRequestManager;
    private AppUtil appUtil;
    private JiraAgileProxy jiraAgileProxy;
    /**
     * Single XStream configured once by createXStream and shared by writeExport and readExport.
     */
    private XStream xStream;
    /**
     * Chooses indented output through toXML or single-line output through CompactWriter in
     * writeExport; the constructor sets it to true.
     */
    private boolean prettyPrint;
    
    public DataExportManager(
            @ComponentImport ActiveObjects ao,
            AppUserManager appUserManager,
            @ComponentImport GroupManager groupManager,
            SavedReportManager savedReportManager, ReportScheduleManager reportScheduleManager,
            @ComponentImport I18nResolver i18nResolver,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport SearchRequestManager searchRequestManager,
            AppUtil appUtil, JiraAgileProxy jiraAgileProxy) {
        this.activeObjects = ao;
        this.appUserManager = appUserManager;
        this.groupManager = groupManager;
        this.savedReportManager = savedReportManager;
        this.reportScheduleManager = reportScheduleManager;
        this.i18nResolver = i18nResolver;
        this.customFieldManager = customFieldManager;
        this.projectManager = projectManager;
        this.searchRequestManager = searchRequestManager;
        this.appUtil = appUtil;
        this.jiraAgileProxy = jiraAgileProxy;
        
        // Built once here so the security and alias setup is not repeated per export or import.
        this.xStream = createXStream();
        
        this.prettyPrint = true;
    }

    /**
     * Fetches every rapid view visible to the current user and scans them for the given id,
     * returning its id, name, view and JQL query. Returns null when the proxy gives no list or no
     * view matches, so a board the current user cannot see counts as missing. Each call repeats
     * the full fetch, so callers that loop over many board references pay for one fetch per
     * reference.
     */
    private BoardAndQuery findBoardAndQuery(Long id) {
        AppUser appUser = appUserManager.getCurrentUser();
        List<NamedItem> namedItems = jiraAgileProxy.getRapidViews(appUser);
        if (namedItems != null) {
            for (NamedItem namedItem : namedItems) {
                // The comparison is made with Long.equals, so a null id never matches and the
                // method returns null.
                if (Long.valueOf(namedItem.getId()).equals(id)) {
                    String jqlQuery = jiraAgileProxy.getQueryForRapidView(appUser, namedItem.getRapidView());
                    return new BoardAndQuery(namedItem.getId(), namedItem.getName(), namedItem.getRapidView(), jqlQuery);
                }
            }
        }
        
        return null;
    }

    /**
     * Gates the bulky option dumps and IGNORED lines on the trace level check.
     */
    private void logDebug(String msg, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.debug(msg, args);
        }
    }

    /**
     * Uses the XPP3 parser, applies XStream's default security and then permits only types under
     * the plugin's package tree through the "**" wildcard, so unmarshalling any other type fails.
     * Annotations on the export classes are detected automatically, and the root element is named
     * "data" for DataExport.
     */
    private XStream createXStream() {
        XStream rc = new XStream(new Xpp3Driver());
        XStream.setupDefaultSecurity(rc);
        rc.allowTypesByWildcard(new String[] { "com.syverix.dataplane.**" });
        rc.autodetectAnnotations(true);
        rc.alias("data", DataExport.class);
        return rc;
    }


    /**
     * Opens the target file for writing, which creates it or truncates an existing one, then calls
     * validate() on the export before marshalling it as UTF-8. The writer is closed before the
     * underlying stream.
     */
    private void writeExport(String path, DataExport dataExport) throws IOException {
        File file = new File(path);
        FileOutputStream os = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(os, Charset.forName("UTF-8"));

        dataExport.validate();
        if (prettyPrint) {
            xStream.toXML(dataExport, writer);
        } else {
            xStream.marshal(dataExport, new CompactWriter(writer));
        }

        writer.close();
        os.close();
    }


    /**
     * The minute-resolution stamp means two exports within the same minute get the same name, and
     * the second overwrites the first. The prefix and ".xml" suffix must stay in step with the
     * filter in findImportFilePath so an exported file can be moved to the import directory and
     * found again.
     */
    private String buildExportFileName() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmm");
        Date d = new Date();
        return "arsenale-dataplane-data-" + fmt.format(d) + ".xml";
    }
    
    
    /**
     * Resolves the timestamped file name inside the "export" folder of the Jira home directory.
     */
    private String buildExportPath() {
        return appUtil.getPathWithinJiraHomeDirectory("export", buildExportFileName());
    }


    /**
     * Returns the first file in the import directory whose name has the export prefix and ".xml"
     * suffix. File.listFiles gives no ordering guarantee, so with several candidates which one is
     * picked is not defined. Returns null when the directory cannot be listed or nothing matches.
     */
    private String findImportFilePath() {
        File dir = new File(appUtil.getPathWithinJiraHomeDirectory("import"));
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith("arsenale-dataplane-data-") && name.endsWith(".xml")) {
                    return appUtil.getPathWithinJiraHomeDirectory("import", name);
                }
            }
        }
        return null;
    }

    
    /**
     * A null path returns without reading, leaving the caller's DataExport as it was constructed.
     * Otherwise fromXML fills the passed object in place rather than creating a new root.
     */
    private void readExport(String path, DataExport dataExport) throws IOException {
        if (path == null) {
            return;
        }
        
        File file = new File(path);
        FileInputStream is = new FileInputStream(file);
        InputStreamReader reader = new InputStreamReader(is, Charset.forName("UTF-8"));
        
        xStream.fromXML(reader, dataExport);
        
        reader.close();
        is.close();
    }
    
    
    /**
     * Users are keyed by user key, so an owner or subscriber shared by many items is stored once.
     * A key with no matching user is logged and left out of the references section.
     */
    private void addUserReference(String userKey, Map<String, AppUser> users) {
        AppUser appUser = appUserManager.getUserByKey(userKey);
        if (appUser != null) {
            users.put(userKey, appUser);
        } else {
            logger.error("- No user matches id=\"{}\"", userKey);
        }
    }
    
    
    /**
     * Groups are keyed by group name; unknown names are logged and omitted.
     */
    private void addGroupReference(String groupName, Map<String, Group> collected) {
        Group group = groupManager.getGroup(groupName);
        if (group != null) {
            collected.put(groupName, group);
        } else {
            logger.error("- No group matches name=\"{}\"", groupName);
        }
    }

    
    /**
     * Keyed by project id, not key, so a project referenced by key in a permission and by id in
     * the options merges into one entry.
     */
    private void addProjectReference(String projectKey, Map<Long, Project> collected) {
        Project project = projectManager.getProjectObjByKey(projectKey);
        if (project != null) {
            collected.put(project.getId(), project);
        } else {
            logger.error("- No project matches key=\"{}\"", projectKey);
        }
    }
    
    private void collectReportOwner(SavedReportExport srExport, Map<String, AppUser> users) {
        addUserReference(srExport.getOwner(), users);
    }
    
    
    /**
     * Only GROUP permissions are collected, and the "%Everyone%" pseudo-group is skipped because
     * it does not name a real group.
     */
    private void collectReportGroups(SavedReportExport srExport, Map<String, Group> groups) {
        for (SavedReportExport.Permission permission : srExport.getPermissions()) {
            if ("GROUP".equals(permission.getType()) && !"%Everyone%".equals(permission.getName())) {
                addGroupReference(permission.getName(), groups);
            }
        }
    }


    /**
     * Runs every custom field pattern over the options and records each distinct id that resolves
     * to a custom field. A digit run too long for a long makes parseLong throw
     * NumberFormatException, which leaves this method and the export loop.
     */
    private void collectCustomFields(SavedReportExport srExport, Map<Long, CustomField> customFields) {
        Matcher matcher = null;
        for (Pattern pattern: customFieldPatterns) {
            matcher = pattern.matcher(srExport.getOptions());
            while (matcher.find()) {
                String cfIdStr = matcher.group(2);
                if (StringUtils.isNotBlank(cfIdStr)) {
                    Long cfId = Long.parseLong(cfIdStr);
                    CustomField customField = customFieldManager.getCustomFieldObject(cfId);
                    if (customField != null) {
                        customFields.put(cfId, customField);
                    } else {
                        logger.error("- No custom field matches id=\"{}\"", cfIdStr);
                    }
                }
            }
        }
    }


    /**
     * Gathers projects from two sources: "%p%" ids in the options, looked up by id, and PROJECT
     * permissions, whose names are project keys looked up through addProjectReference.
     */
    private void collectProjects(SavedReportExport srExport, Map<Long, Project> projects) {
        Matcher matcher = projectPattern.matcher(srExport.getOptions());
        while (matcher.find()) {
            String projectIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(projectIdStr)) {
                Long projectId = Long.parseLong(projectIdStr);
                Project project = projectManager.getProjectObj(projectId);
                if (project != null) {
                    projects.put(projectId, project);
                } else {
                    logger.error("- No project matches id=\"{}\"", projectIdStr);
                }
            }
        }
        
        for (SavedReportExport.Permission permission : srExport.getPermissions()) {
            if ("PROJECT".equals(permission.getType())) {
                addProjectReference(permission.getName(), projects);
            }
        }
    }


    /**
     * Each "%f%" id is looked up as a saved filter; unknown ids are logged and omitted.
     */
    private void collectFilters(SavedReportExport srExport, Map<Long, SearchRequest> filters) {
        Matcher matcher = filterPattern.matcher(srExport.getOptions());
        while (matcher.find()) {
            String filterIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(filterIdStr)) {
                Long filterId = Long.parseLong(filterIdStr);
                SearchRequest filter = searchRequestManager.getSearchRequestById(filterId);
                if (filter != null) {
                    filters.put(filterId, filter);
                } else {
                    logger.error("- No filter matches id=\"{}\"", filterIdStr);
                }
            }
        }
    }


    /**
     * Boards are resolved through findBoardAndQuery, so the stored entry includes the board's
     * current JQL, which validateReferences later compares on import.
     */
    private void collectBoards(SavedReportExport srExport, Map<Long, BoardAndQuery> boards) {
        Matcher matcher = boardPattern.matcher(srExport.getOptions());
        while (matcher.find()) {
            String boardIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(boardIdStr)) {
                Long boardId = Long.parseLong(boardIdStr);
                BoardAndQuery boardAndQuery = findBoardAndQuery(boardId);
                if (boardAndQuery != null) {
                    boards.put(boardId, boardAndQuery);
                } else {
                    logger.error("- No board matches id=\"{}\"", boardIdStr);
                }
            }
        }
    }


    /**
     * The six maps are shared across all reports of one export, so an entity used by many reports
     * appears once in the references section.
     */
    private void collectReportReferences(SavedReportExport srExport, Map<String, AppUser> users, Map<String, Group> groups, 
    		                             Map<Long, CustomField> customFields, Map<Long, Project> projects, Map<Long, SearchRequest> filters,
    		                             Map<Long, BoardAndQuery> boards) {
        collectReportOwner(srExport, users);
        collectReportGroups(srExport, groups);
        collectCustomFields(srExport, customFields);
        collectProjects(srExport, projects);
        collectFilters(srExport, filters);
        collectBoards(srExport, boards);
    }


    /**
     * Reads all three entity tables, builds export objects and fills the shared reference maps,
     * then writes one DataExport. An IOException while writing is logged and ends the export;
     * other runtime exceptions propagate to the caller.
     */
    public void exportData() {
        String path = buildExportPath();
        String status = "EXPORTED";
        List<SavedReportExport> reports = new ArrayList<>();
        List<SavedReportCollectionExport> collections = new ArrayList<>();
        List<ReportScheduleExport> schedules = new ArrayList<>();
        Map<String, AppUser> users = new HashMap<>();
        Map<String, Group> groups = new HashMap<>();
        Map<Long, CustomField> customFields = new HashMap<>();
        Map<Long, Project> projects = new HashMap<>();
        Map<Long, SearchRequest> filters = new HashMap<>();
        Map<Long, BoardAndQuery> boards = new HashMap<>();

        logger.info("Exporting data to \"{}\"", path);
        
        logger.info("---------------------------------------------------------");
        // Each report's permission array may be null, in which case an empty mutable list is
        // passed to SavedReportExport.
        for (SavedReportEntity entity : activeObjects.find(SavedReportEntity.class)) {
        	SavedReportPermissionEntity[] arrayPerms = entity.getPermissions();
            List<SavedReportPermissionEntity> perms = (arrayPerms != null)
                ? new ArrayList(Arrays.asList(arrayPerms))
                : new ArrayList<>();
        	SavedReportExport export = new SavedReportExport(entity, perms);
            reports.add(export);
            // References are collected from the export object rather than the entity, so they
            // reflect the owner, options and permissions exactly as written to the file.
            collectReportReferences(export, users, groups, customFields, projects, filters, boards);
            logger.info("*** Report \"{}\" ({}) - {}", entity.getName(), entity.getGuid(), status);
        }
        
        logger.info("---------------------------------------------------------");
        for (SavedReportCollectionEntity entity : activeObjects.find(SavedReportCollectionEntity.class)) {
        	SavedReportCollectionExport export = new SavedReportCollectionExport(entity);
        	collections.add(export);
        	// Collections contribute only their owner to the references.
        	addUserReference(export.getOwner(), users);
            logger.info("*** Collection \"{}\" (owner=\"{}\") - {}", entity.getName(), entity.getOwner(), status);
        }
        
        logger.info("---------------------------------------------------------");
        for (ReportScheduleEntity entity : activeObjects.find(ReportScheduleEntity.class)) {
        	ReportScheduleExport export = new ReportScheduleExport(entity);
        	schedules.add(export);
        	// A schedule contributes its owner and every subscriber, so all users needed by
        	// validateSchedule on import are present in the file.
        	String owner = export.getOwner();
        	addUserReference(owner, users);
        	for (String subscriber : export.getSubscribers()) {
        		addUserReference(subscriber, users);
        	}
            logger.info("*** Schedule for report \"{}\" (owner=\"{}\") - {}", entity.getReportId(), entity.getOwner(), status);
        }

        logger.info("---------------------------------------------------------");
        // The report version recorded here is compared for exact equality by validateVersions on
        // import, and the plugin version string is informational.
        DataExport dataExport = new DataExport(
        		savedReportManager.getSavedReportsVersionCurrent(), VersionInfo.getVersionString(),
        		reports, collections, schedules,
        		new ReferencesExport(users.values(), groups.values(), customFields.values(), projects.values(), filters.values(), boards.values()));
        
        try {
	        writeExport(path, dataExport);
        } catch (IOException ex) {
            logger.error("Exporting data failed: {}", ex);
            return;
        }
        
        logger.info("Export Complete!");
    }


    /**
     * Maps an exported user key to the user name stored in the references, then looks that name up
     * in this instance, so users are matched by name rather than key.
     */
    private AppUser findUserForImport(String userImportId, ReferencesExport references) {
        String userName = references.getUserImportNameByKey(userImportId);
        return appUserManager.getUserByUserName(userName);
    }

    
    /**
     * Translates the exported group id to a name through the references and looks the group up by
     * that name.
     */
    private Group findGroupForImport(String groupImportId, ReferencesExport references) {
        String groupName = references.getGroupImportName(groupImportId);
        return groupManager.getGroup(groupName);
    }

    
    /**
     * The references map an exported custom field id to an id for this instance, which is then
     * looked up directly.
     */
    private CustomField findCustomFieldForImport(Long customFieldImportId, ReferencesExport references) {
        Long customFieldId = references.getCustomFieldImportId(customFieldImportId);
        return customFieldManager.getCustomFieldObject(customFieldId);
    }


    /**
     * Overload for numeric project ids found in the options.
     */
    private Project findProjectForImport(Long projectImportId, ReferencesExport references) {
        Long projectId = references.getProjectImportId(projectImportId);        
        return projectManager.getProjectObj(projectId);
    }


    /**
     * Overload for project keys taken from PROJECT permissions; the references translate the key
     * to a project id for this instance.
     */
    private Project findProjectForImport(String projectImportId, ReferencesExport references) {
        Long projectId = references.getProjectImportId(projectImportId);        
        return projectManager.getProjectObj(projectId);
    }


    /**
     * Translates the exported filter id and fetches the saved filter with that id.
     */
    private SearchRequest findFilterForImport(Long filterImportId, ReferencesExport references) {
        Long filterId = references.getFilterImportId(filterImportId);        
        return searchRequestManager.getSearchRequestById(filterId);
    }


    /**
     * Translates the exported board id, then searches the boards visible to the current user
     * through findBoardAndQuery.
     */
    private BoardAndQuery findBoardForImport(Long boardImportId, ReferencesExport references) {
        Long boardId = references.getBoardImportId(boardImportId);
        return findBoardAndQuery(boardId);
    }


    /**
     * Returns this instance's key for the exported user, or null when no user matches the mapped
     * name.
     */
    private String findUserKeyForImport(String userImportId, ReferencesExport references) {
        AppUser user = findUserForImport(userImportId, references);
        return (user != null) ? user.getKey() : null;
    }


    /**
     * Rewrites every custom field, project, filter and board id in the options to its id in this
     * instance. Each replacement inserts a marker between prefix and id, so the rewritten
     * reference no longer matches its pattern and is not translated again. For example, with 10001
     * mapped to 10002 and 10002 mapped to 10003, "CF10001 CF10002" becomes "CF10002 CF10003"
     * rather than "CF10003 CF10003". The marker also stops the loop when an id maps to itself. All
     * markers are stripped at the end.
     */
    private String transformReportOptions(String options, ReferencesExport references) {
        String TRANSFORMED_MARKER = "@@-TRANSFORMED-@@";
        String REPLACEMENT_PATTERN = "$1" + TRANSFORMED_MARKER;
        
        Matcher matcher = null;
        int changesCount = 0;
        
        // Both this and the later dumps go through logDebug, so full option strings appear only
        // when trace is enabled.
        logDebug("BEFORE transforming report options: " + options);

        // replaceFirst rewrites the first remaining match, and reset points the matcher at the new
        // string. The next find therefore skips the already-marked reference and moves on to the
        // next untranslated one.
        for (Pattern pattern: customFieldPatterns) {
            matcher = pattern.matcher(options);
            while (matcher.find()) {
                String cfIdStr = matcher.group(2);
                if (StringUtils.isNotBlank(cfIdStr)) {
                    Long cfId = Long.parseLong(cfIdStr);
                    AppUtil.verifyArgument(findCustomFieldForImport(cfId, references) != null, "Unexpected null customfield for " + cfIdStr);
                    // "$1" keeps the matched prefix. The inserted value is the mapped id from the
                    // references, while the project, filter and board branches insert the id of
                    // the object they looked up.
                    options = matcher.replaceFirst(REPLACEMENT_PATTERN + references.getCustomFieldImportId(cfId));
                    matcher.reset(options);
                    changesCount++;
                }
            }
        }

        matcher = projectPattern.matcher(options);
        while (matcher.find()) {
            String projectIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(projectIdStr)) {
            	Long projectId = Long.parseLong(projectIdStr);
                Project project = findProjectForImport(projectId, references);
                AppUtil.verifyArgument(project != null, "Unexpected null project for " + projectIdStr);
                // Any exception raised while rewriting, including from verifyArgument, leaves this
                // method. importData catches it and counts the report as an error.
                options = matcher.replaceFirst(REPLACEMENT_PATTERN + project.getId());
                matcher.reset(options);
                changesCount++;
            }
        }

        matcher = filterPattern.matcher(options);
        while (matcher.find()) {
            String filterIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(filterIdStr)) {
                Long filterId = Long.parseLong(filterIdStr);
                SearchRequest filter = findFilterForImport(filterId, references);
                AppUtil.verifyArgument(filter != null, "Unexpected null filter for " + filterIdStr);
                options = matcher.replaceFirst(REPLACEMENT_PATTERN + filter.getId());
                matcher.reset(options);
                changesCount++;
            }
        }
        
        matcher = boardPattern.matcher(options);
        while (matcher.find()) {
            String boardIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(boardIdStr)) {
                Long boardId = Long.parseLong(boardIdStr);
                BoardAndQuery board = findBoardForImport(boardId, references);
                AppUtil.verifyArgument(board != null, "Unexpected null board for " + boardIdStr);
                options = matcher.replaceFirst(REPLACEMENT_PATTERN + board.getId());
                matcher.reset(options);
                changesCount++;
            }
        }

        logDebug("MIDPOINT transforming report options: " + options);

        // remove TRANSFORMED_MARKER
        options = options.replaceAll(TRANSFORMED_MARKER, "");
        
        logDebug("AFTER transforming report options: " + options);
        logDebug("Transformed {} report options reference(s)", changesCount);
        
        return options;
    }


    /**
     * Rebuilds report sharing for this instance. "%Everyone%" is copied as is, groups are added
     * under their current name and projects under their current key. Permissions that do not
     * resolve are dropped. importData calls this only after validateReport has checked every group
     * and project permission.
     */
    private ReportSharing buildSharing(List<SavedReportExport.Permission> list, ReferencesExport references) {
        ReportSharing rc = new ReportSharing();

        for (SavedReportExport.Permission permission : list) {
            if ("GROUP".equals(permission.getType())) {
                if ("%Everyone%".equals(permission.getName())) {
                    rc.addGroup("%Everyone%");
                    continue;
                }
                Group group = findGroupForImport(permission.getName(), references);
                if (group != null) {
                    rc.addGroup(group.getName()); // map to current group instance
                }
            } else if ("PROJECT".equals(permission.getType())) {
                Project project = findProjectForImport(permission.getName(), references);
                if (project != null) {
                    rc.addProject(project.getKey()); // map to current project instance
                }
            }
        }
        
        return rc;
    }


    /**
     * Fails only when the owner cannot be mapped to a user here.
     */
    private boolean validateReportOwner(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        String ownerImportId = sr.getOwner();
        AppUser owner = findUserForImport(ownerImportId, references);
        
        if (owner == null) {
            isValid = false;
            logger.error("- Report owner \"{}\" -> (User: {}) - user not found", ownerImportId, references.getUserImportNameByKey(ownerImportId));
        } else {
            logger.debug("+ Report owner \"{}\" -> (User: {}, {})", ownerImportId, owner.getName(), owner.getDisplayName());
        }
        
        return isValid;
    }


    /**
     * Checks the same GROUP permissions that collectReportGroups exported, again skipping
     * "%Everyone%".
     */
    private boolean validateReportGroups(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        for (SavedReportExport.Permission permission : sr.getPermissions()) {
            if ("GROUP".equals(permission.getType()) && !"%Everyone%".equals(permission.getName())) {
                String groupImportId = permission.getName();
                Group group = findGroupForImport(groupImportId, references);
                if (group == null) {
                    isValid = false;
                    logger.error("- Group permission \"{}\" -> (Group: {}) - group not found", groupImportId, references.getGroupImportName(groupImportId));
                } else {
                    logger.debug("+ Group permission \"{}\" -> (Group: {})", groupImportId, group.getName());
                }
            }
        }
        
        return isValid;
    }


    /**
     * A custom field fails validation when it cannot be found or when its type key differs from
     * the exported type. A mismatched name passes here and is only warned about in
     * validateReferences.
     */
    private boolean validateCustomFieldRefs(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        Matcher matcher = null;
        for (Pattern pattern: customFieldPatterns) {
            matcher = pattern.matcher(sr.getOptions());
            while (matcher.find()) {
                String cfIdStr = matcher.group(2);
                if (StringUtils.isNotBlank(cfIdStr)) {
                    Long cfId = Long.parseLong(cfIdStr);
                    ReferencesExport.CustomFieldExport cfExport = references.getCustomField(cfId);
                    CustomField cf = findCustomFieldForImport(cfId, references);
                    if (cf == null) {
                        isValid = false;
                        logger.error("- Customfield ref \"{}\" -> (CF: {}) - customfield not found", matcher.group(), references.getCustomFieldImportId(cfId));
                    } else if (!cf.getCustomFieldType().getKey().equals(cfExport.getType())) {
                        isValid = false;
                        logger.error("- Customfield ref \"{}\" -> (Customfield: {}, {}, {}) - customfield type mismatch",
                                 matcher.group(), cf.getId(), cf.getName(), cf.getCustomFieldType().getKey());
                    } else {
                        logger.debug("+ Customfield ref \"{}\" -> (CF: {}, {})", matcher.group(), cf.getId(), cf.getName());
                    }
                }
            }
        }

        return isValid;
    }


    /**
     * Checks both sources that collectProjects exported: numeric ids in the options and project
     * keys in PROJECT permissions.
     */
    private boolean validateProjectRefs(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        Matcher matcher = projectPattern.matcher(sr.getOptions());
        while (matcher.find()) {
            String projectIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(projectIdStr)) {
            	Long projectId = Long.parseLong(projectIdStr);
                Project project = findProjectForImport(projectId, references);
                if (project == null) {
                    isValid = false;
                    logger.error("- Project ref \"{}\" -> (Project: {}) - project not found", matcher.group(), references.getProjectImportId(projectId));
                } else {
                    logger.debug("+ Project ref \"{}\" -> (Project: {}, {}, {})", matcher.group(), project.getId(), project.getKey(), project.getName());
                }
            }
        }

        for (SavedReportExport.Permission permission : sr.getPermissions()) {
            if ("PROJECT".equals(permission.getType())) {
                String projectKey = permission.getName();
                Project project = findProjectForImport(projectKey, references);
                if (project == null) {
                    isValid = false;
                    logger.error("- Project permission \"{}\" -> (Project: {}) - project not found", projectKey, references.getProjectImportId(projectKey));
                } else {
                    logger.debug("+ Project permission \"{}\" -> (Project: {}, {}, {})", projectKey, project.getId(), project.getKey(), project.getName());
                }
            }
        }
        
        return isValid;
    }


    /**
     * Only existence is checked here; a filter name mismatch is a warning in validateReferences.
     */
    private boolean validateFilterRefs(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        Matcher matcher = filterPattern.matcher(sr.getOptions());
        while (matcher.find()) {
            String filterIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(filterIdStr)) {
            	Long filterId = Long.parseLong(filterIdStr);
                SearchRequest filter = findFilterForImport(filterId, references);
                if (filter == null) {
                    isValid = false;
                    logger.error("- Filter ref \"{}\" -> (Filter: {}) - filter not found", matcher.group(), references.getFilterImportId(filterId));
                } else {
                    logger.debug("+ Filter ref \"{}\" -> (Filter: {}, {}, {})", matcher.group(), filter.getId(), filter.getOwnerUserName(), filter.getName());
                }
            }
        }

        return isValid;
    }
    
    
    /**
     * A board that exists but is not visible to the current user fails here, because
     * findBoardAndQuery lists only that user's visible boards.
     */
    private boolean validateBoardRefs(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        Matcher matcher = boardPattern.matcher(sr.getOptions());
        while (matcher.find()) {
            String boardIdStr = matcher.group(2);
            if (StringUtils.isNotBlank(boardIdStr)) {
            	Long boardId = Long.parseLong(boardIdStr);
            	BoardAndQuery board = findBoardForImport(boardId, references);
                if (board == null) {
                    isValid = false;
                    logger.error("- Board ref \"{}\" -> (Board: {}) - board not found", matcher.group(), references.getBoardImportId(boardId));
                } else {
                    logger.debug("+ Board ref \"{}\" -> (Board: {}, {}, [{}])", matcher.group(), board.getId(), board.getName(), board.getJqlQuery());
                }
            }
        }

        return isValid;
    }

    
    /**
     * JQL text inside the options is not rewritten by transformReportOptions, so any ids or names
     * it contains may refer to different items here. Each non-blank query is unescaped from HTML
     * entities and logged for manual review. The method returns true in every case, so it never
     * blocks an import.
     */
    private boolean warnAboutJql(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;
        
        Matcher matcher = jqlPattern.matcher(sr.getOptions());
        while (matcher.find()) {
            String jql = matcher.group(2);
            if (StringUtils.isNotBlank(jql)) {
                logger.warn("? May need to update JQL: {}", StringEscapeUtils.unescapeHtml(jql));
            }
        }
        
        return isValid;
    }

    
    /**
     * Every check runs even after one fails, so a single pass logs every problem with the report.
     */
    private boolean validateReport(SavedReportExport sr, ReferencesExport references) {
        boolean isValid = true;

        if (!validateReportOwner(sr, references))         isValid = false;
        if (!validateReportGroups(sr, references))        isValid = false;
        if (!validateCustomFieldRefs(sr, references))     isValid = false;
        if (!validateProjectRefs(sr, references))         isValid = false;
        if (!validateFilterRefs(sr, references))          isValid = false;
        if (!validateBoardRefs(sr, references))           isValid = false;
        
        if (!warnAboutJql(sr, references))     isValid = false;
        
        return isValid;
    }
    
    
    /**
     * Besides the owner, every report id in the collection must be in importedReportIds. That list
     * holds reports accepted in this run, whether imported, previewed as valid or skipped as
     * duplicates. A collection naming a report that was ignored or failed validation is therefore
     * rejected.
     */
    private boolean validateCollection(SavedReportCollectionExport coll, List<String> importedReportIds, ReferencesExport references) {
        boolean isValid = true;

        String ownerImportId = coll.getOwner();
        AppUser owner = findUserForImport(ownerImportId, references);
        
        if (owner == null) {
            isValid = false;
            logger.error("- Collection owner \"{}\" -> (User: {}) - user not found", ownerImportId, references.getUserImportNameByKey(ownerImportId));
        } else {
            logger.debug("+ Collection owner \"{}\" -> (User: {}, {})", ownerImportId, owner.getName(), owner.getDisplayName());
        }
        
        List<String> reportIds = coll.getReportIds();
        if (reportIds != null) {
            for (String reportId : reportIds) {
                if (!importedReportIds.contains(reportId)) {
                    isValid = false;
                    logger.error("- Collection report \"{}\" not found", reportId);
                }
            }
        }
        
        
        return isValid;
    }
    
    
    /**
     * Checks the owner, that the scheduled report is in importedReportIds, and that each
     * subscriber maps to a user here.
     */
    private boolean validateSchedule(ReportScheduleExport schedule, List<String> importedReportIds, ReferencesExport references) {
        boolean isValid = true;

        String ownerImportId = schedule.getOwner();
        AppUser owner = findUserForImport(ownerImportId, references);
        
        if (owner == null) {
            isValid = false;
            logger.error("- Schedule owner \"{}\" -> (User: {}) - user not found", ownerImportId, references.getUserImportNameByKey(ownerImportId));
        } else {
            logger.debug("+ Schedule owner \"{}\" -> (User: {}, {})", ownerImportId, owner.getName(), owner.getDisplayName());
        }
        
        String reportIdImportId = schedule.getReportId();
        if (!importedReportIds.contains(reportIdImportId)) {
            isValid = false;
            logger.error("- Schedule report \"{}\" not found", reportIdImportId);
        }

        List<String> subscribers = schedule.getSubscribers();
        if (subscribers != null) {
            for (String subscriberImportId : subscribers) {
                owner = findUserForImport(subscriberImportId, references);
                if (owner == null) {
                    isValid = false;
                    logger.error("- Subscriber \"{}\" -> (User: {}) - user not found", subscriberImportId, references.getUserImportNameByKey(subscriberImportId));
                } else {
                    logger.debug("+ Subscriber \"{}\" -> (User: {}, {})", subscriberImportId, owner.getName(), owner.getDisplayName());
                }
            }
        }
        
        return isValid;
    }
    
    
    /**
     * Both the export format version and the saved-report version must equal the current values
     * exactly. An older or a newer file is rejected, and importData then stops before processing
     * any item.
     */
    public boolean validateVersions(DataExport dataExport) {
        boolean isValid = true;

        if (dataExport.getExportVersion() != DataExport.getCurrentDataExportVersion()) {
            isValid = false;
            logger.error("File exportVersion={} must match supported exportVersion={}", dataExport.getExportVersion(), DataExport.getCurrentDataExportVersion());
        }

        if (dataExport.getReportVersion() != savedReportManager.getSavedReportsVersionCurrent()) {
            isValid = false;
            logger.error("File reportVersion={} must match current reportVersion={}",
                         dataExport.getReportVersion(), savedReportManager.getSavedReportsVersionCurrent());
        }
        
        return isValid;
    }
    
    
    /**
     * Only logs warnings and never blocks the import; per-item validation decides what is
     * accepted. Lookups go through the same mappings as the item checks, and differences in email,
     * display name or names are reported. Most comparisons ignore case, but project keys and
     * custom field type keys must match exactly.
     */
    public void validateReferences(ReferencesExport references) {
        for (ReferencesExport.UserExport user : references.getUsers()) {
            // user must have a JIRA user that matches email and name
            AppUser appUser = findUserForImport(user.getKey(), references);
            if (appUser == null) {
                logger.warn("- User \"{}\" -> (User: {}) - user not found", user.getKey(),
                            references.getUserImportNameByKey(user.getKey()));
            } else {
                // make sure email and display name match
                if (!appUser.getEmail().equalsIgnoreCase(user.getEmail())) {
                    logger.warn("- User \"{}\" -> (User: {}, {}, {}) - user email mismatch", user.getKey(),
                                 appUser.getName(), appUser.getEmail(), appUser.getDisplayName());
                }
                if (!appUser.getDisplayName().equalsIgnoreCase(user.getDisplayName())) {
                    logger.warn("- User \"{}\" -> (User: {}, {}, {}) - user display name mismatch", user.getKey(),
                                 appUser.getName(), appUser.getEmail(), appUser.getDisplayName());
                }
            }
        }
        
        for (ReferencesExport.GroupExport group : references.getGroups()) {
            // group must exist using a matching name
            Group groupObj = findGroupForImport(group.getName(), references);
            if (groupObj == null) {
                logger.warn("- Group \"{}\" -> (Group: {}) - group not found", group.getName(), references.getGroupImportName(group.getName()));
            } else {
                // The group was found through its mapped name, so this compares that name with the
                // exported one, ignoring case.
                if (!groupObj.getName().equalsIgnoreCase(group.getName())) {
                    logger.warn("- Group \"{}\" -> (Group: {}) - group name mismatch", group.getName(), groupObj.getName());
                }
            }
        }

        for (ReferencesExport.CustomFieldExport cf : references.getCustomFields()) {
            // customfield must exist using a matching name/type
            CustomField cfObj = findCustomFieldForImport(cf.getId(), references);
            if (cfObj == null) {
                logger.warn("- Customfield \"{}\" -> (Customfield: {}) - customfield not found", cf.getId(), references.getCustomFieldImportId(cf.getId()));
            } else {
                if (!cfObj.getCustomFieldType().getKey().equals(cf.getType())) {
                    logger.warn("- Customfield \"{}\" -> (Customfield: {}, {}, {}) - customfield type mismatch", cf.getId(),
                                 cfObj.getId(), cfObj.getName(), cfObj.getCustomFieldType().getKey());
                }
                if (!cfObj.getName().equalsIgnoreCase(cf.getName())) {
                    logger.warn("- Customfield \"{}\" -> (Customfield: {}, {}, {}) - customfield name mismatch", cf.getId(),
                                 cfObj.getId(), cfObj.getName(), cfObj.getCustomFieldType().getKey());
                }
            }
        }

        for (ReferencesExport.ProjectExport p : references.getProjects()) {
            // project must exist using a matching key and name
            Project project = findProjectForImport(p.getId(), references);
            if (project == null) {
                logger.warn("- Project \"{}\" -> (Project: {}) - project not found", p.getId(), references.getProjectImportId(p.getId()));
            } else {
                // Project keys are compared case-sensitively, unlike project names.
                if (!project.getKey().equals(p.getKey())) {
                    logger.warn("- Project \"{}\" -> (Project: {}, {}, {}) - project key mismatch", p.getId(),
                                 project.getId(), project.getKey(), project.getName());
                }
                if (!project.getName().equalsIgnoreCase(p.getName())) {
                    logger.warn("- Project \"{}\" -> (Project: {}, {}, {}) - project name mismatch", p.getId(),
                                 project.getId(), project.getKey(), project.getName());
                }
            }
        }

        for (ReferencesExport.FilterExport f : references.getFilters()) {
            // filter must exist with the same name (owner is not checked)
            SearchRequest filter = findFilterForImport(f.getId(), references);
            if (filter == null) {
                logger.warn("- Filter \"{}\" -> (Filter: {}) - filter not found", f.getId(), references.getFilterImportId(f.getId()));
            } else {
                if (!filter.getName().equalsIgnoreCase(f.getName())) {
                    logger.warn("- Filter \"{}\" -> (Filter: {}, {}, {}) - filter name mismatch", f.getId(),
                                 filter.getId(), filter.getOwnerUserName(), filter.getName());
                }
            }
        }

        for (ReferencesExport.BoardExport b : references.getBoards()) {
            // board must exist with the same name and jqlQuery
            BoardAndQuery board = findBoardForImport(b.getId(), references);
            if (board == null) {
                logger.warn("- Board \"{}\" -> (Board: {}) - board not found", b.getId(), references.getBoardImportId(b.getId()));
            } else {
                if (!board.getName().equalsIgnoreCase(b.getName())) {
                    logger.warn("- Board \"{}\" -> (Board: {}, {}, [{}]) - board name mismatch", b.getId(),
                            board.getId(), board.getName(), board.getJqlQuery());
                }
                // The board's current JQL is compared with the query recorded at export time,
                // ignoring case.
                if (!board.getJqlQuery().equalsIgnoreCase(b.getJqlQuery())) {
                    logger.warn("- Board \"{}\" -> (Board: {}, {}, [{}]) - board JQL query mismatch", b.getId(),
                                board.getId(), board.getName(), board.getJqlQuery());
                }
            }
        }
    }


    /**
     * An item's own flag wins over the default. For example, with importAllItems true an item
     * flagged false is still ignored, while an item with no flag is imported.
     */
    private boolean booleanOrDefault(Boolean bool, boolean defaultValue) {
        return (bool != null) ? bool : defaultValue;
    }
    
    
    // by default:
    //  - do not import duplicate items (those that already exist)
    //  - only import selected/flagged items
    //  - preview only, no data imported
    
    public void importData() {
        importData(false, false, false, false);
    }
    
    
    // importData imports reports, collections and schedules from a DataExport file
  
    public void importData(boolean overwriteExistingItems, boolean ownAllItems, boolean importAllItems, boolean doImport) {
        // Status label appended to each accepted item's log line.
        String status = (doImport) ? "IMPORTED" : "OK";
        String path = findImportFilePath();
        // The current user is dereferenced directly, so a user must be logged in. The key replaces
        // item owners when ownAllItems is set.
        String currentUser = appUserManager.getCurrentUser().getKey();
        DataExport dataExport = null;
        
        String mode = (doImport) 
                ? ((importAllItems) ? "IMPORT (all items)" : "IMPORT (items with import=\"true\")")
                : ((importAllItems) ? "PREVIEW IMPORT (all items) - preview only, no data imported" : 
                                 "PREVIEW IMPORT (items with import=\"true\") - preview only, no data imported");

        // A fresh DataExport that readExport fills in place.
        dataExport = new DataExport();

        logger.info("*********************************************************");
        logger.info("Importing data from \"{}\" [mode={}]", path, mode);

        try {
            readExport(path, dataExport);
        } catch (IOException ex) {
            logger.error("Importing data failed: {}", ex);
            return;
        }

        // Version checks run before any item is processed, so a mismatch leaves nothing imported.
        if (!validateVersions(dataExport)) {
            logger.error("Importing data failed");
            return;
        }

        logger.info("Import info: {}", dataExport.getInfo().toString());

        logger.info("---------------------------------------------------------");
        logger.info("Check references...");
        ReferencesExport references = dataExport.getReferences();
        // Produces warnings only; the per-item validators decide what is rejected.
        validateReferences(references);

        logger.info("---------------------------------------------------------");
        logger.info("Import reports...");
        // Ids of reports accepted in this run. Collections and schedules are validated against it,
        // so reports must be processed first.
        List<String> importedReports = new ArrayList<>();

        long reportsImportCount = 0;
        long reportsDuplicateCount = 0;
        long reportsIgnoredCount = 0;
        long reportsErrorCount = 0;
        long reportsTotalCount = 0;
        
        if (dataExport.getReports() != null) {
            reportsTotalCount = dataExport.getReports().size();
            for (SavedReportExport sr : dataExport.getReports()) {
                // The owner is replaced before validation, so the owner checks and the imported
                // report both use the current user's key.
                if (ownAllItems) {
                    sr.setOwner(currentUser);
                }

                // Items not selected are counted as ignored and are not added to importedReports,
                // so collections or schedules that depend on them fail validation.
                if (!booleanOrDefault(sr.getDoImport(), importAllItems)) {
                    logDebug("*** Report \"{}\" ({}) - IGNORED", sr.getName(), sr.getId());
                    reportsIgnoredCount++;
                } else if (!overwriteExistingItems && savedReportManager.haveReport(sr.getId())) {
                    logger.info("*** Report \"{}\" ({}) - already exists...SKIPPED", sr.getName(), sr.getId());
                    reportsDuplicateCount++;
                    importedReports.add(sr.getId());  //flag report as imported for possible child collecions/schedules
                } else {
                    logger.debug("Validating report \"{}\" ({})...", sr.getName(), sr.getId());
                    if (!validateReport(sr, references)) {
                        logger.error("==> Report \"{}\" ({}) - validate failed...CANNOT IMPORT", sr.getName(), sr.getId());
                        reportsErrorCount++;
                    } else {
                        if (doImport) {
                            try {
                                // The owner key, rewritten options and sharing are all derived
                                // before importReport is called. The report keeps its exported id,
                                // which lets collections refer to it unchanged.
                                String owner = findUserKeyForImport(sr.getOwner(), references);
                                String options = transformReportOptions(sr.getOptions(), references);
                                ReportSharing reportSharing = buildSharing(sr.getPermissions(), references);
                                AppUtil.verifyArgument(owner != null, "owner cannot be null");
                                savedReportManager.importReport(
                                    sr.getId(),
                                    sr.getName(),
                                    sr.getDescription(),
                                    owner,
                                    sr.getCreatedDate(),
                                    sr.getModifiedDate(),
                                    sr.getKey(),
                                    options,
                                    reportSharing
                                );
                                reportsImportCount++;
                            } catch(Exception ex) {
                                logger.error("==> Report \"{}\" ({}) - IMPORT FAILED with error: {}", sr.getName(), sr.getId(), ex);
                                reportsErrorCount++;
                                continue;
                            }
                        } else if (logger.isTraceEnabled()) {
                            // do not import report, but trace transformations
                            transformReportOptions(sr.getOptions(), references);
                        }

                        logger.info("*** Report \"{}\" ({}) - {}", sr.getName(), sr.getId(), status);
                        // Also reached in preview mode, so a preview of collections and schedules
                        // reflects which reports would have been accepted.
                        importedReports.add(sr.getId());
                    }
                }
            }
        }

        logger.info("---------------------------------------------------------");
        logger.info("Import collections...");
        
        long collectionsImportCount = 0;
        long collectionsIgnoredCount = 0;
        long collectionsErrorCount = 0;
        long collectionsTotalCount = 0;
        
        if (dataExport.getCollections() != null) {
            collectionsTotalCount = dataExport.getCollections().size();
            for (SavedReportCollectionExport coll : dataExport.getCollections()) {
                // Collections have no duplicate check, unlike reports and schedules.
                String name = "";
                String owner = "";
                String ownerName = "";

                if (ownAllItems) {
                    coll.setOwner(currentUser);
                }
                
                name = coll.getName();
                owner = coll.getOwner();
                // The exported user name from the references, used only for log lines.
                ownerName = references.getUserImportNameByKey(owner);

                if (!booleanOrDefault(coll.getDoImport(), importAllItems)) {
                    logDebug("*** Collection \"{}\" (owner: {}) - IGNORED", name, ownerName);
                    collectionsIgnoredCount++;
                    continue;
                }

                logger.debug("Validating collection \"{}\" (owner: {})...", name, ownerName);
                // Validation covers the owner and every report id; one missing report rejects the
                // whole collection.
                if (!validateCollection(coll, importedReports, references)) {
                    logger.error("==> Collection \"{}\" (owner: {}) - validate failed...CANNOT IMPORT", name, ownerName);
                    collectionsErrorCount++;
                    continue;
                }

                try {
                    // Each report id is added to the collection with this name for the mapped
                    // owner, one call per id. Ids are used unchanged because imported reports keep
                    // their exported ids. A collection with no report ids counts as imported
                    // without any calls.
                    if (doImport) {
                        AppUser appUser = findUserForImport(owner,references);
                        List<String>reportIds = coll.getReportIds();
                        if (reportIds != null) {
                            for (String reportId : reportIds) {
                                String exportReportId = reportId;
                                savedReportManager.addToReportCollection(name, appUser, exportReportId);
                            }
                        }
                        collectionsImportCount++;
                    }
                } catch(Exception ex) {
                    logger.error("==> Collection \"{}\" (owner: {}) - IMPORT FAILED with error: {}", name, ownerName, ex);
                    collectionsErrorCount++;
                    continue;
                }
                
                logger.info("*** Collection \"{}\" (owner: {}) - {}", name, ownerName, status);
            }
        }
        
        
        logger.info("---------------------------------------------------------");
        logger.info("Import schedules...");

        long schedulesImportCount = 0;
        long schedulesDuplicateCount = 0;
        long schedulesIgnoredCount = 0;
        long schedulesErrorCount = 0;
        long schedulesTotalCount = 0;
        
        if (dataExport.getSchedules() != null) {
            schedulesTotalCount = dataExport.getSchedules().size();
            for (ReportScheduleExport sched: dataExport.getSchedules()) {
                String reportid = "";
                String owner = "";
                String ownerName = "";
                AppUser ownerUser = null;
                
                if (ownAllItems) {
                    sched.setOwner(currentUser);
                }
               
                // The owner user is resolved before the selection check because the duplicate
                // check needs it.
                reportid = sched.getReportId();
                owner = sched.getOwner();
                ownerName = references.getUserImportNameByKey(owner);
                ownerUser = findUserForImport(owner, references);

                if (!booleanOrDefault(sched.getDoImport(), importAllItems)) {
                    logDebug("*** Schedule for report \"{}\" (owner: {}) - IGNORED", reportid, ownerName);
                    schedulesIgnoredCount++;
                } else if (!overwriteExistingItems && reportScheduleManager.haveSchedule(ownerUser, reportid)) {
                    logger.info("*** Schedule for report \"{}\" (owner: {}) - already exists...SKIPPED", reportid, ownerName);
                    schedulesDuplicateCount++;
                } else {
                    logger.debug("Validating schedule for report \"{}\" (owner: {})...", reportid, ownerName);
                    if (!validateSchedule(sched, importedReports, references)) {
                        logger.error("==> Schedule for report \"{}\" (owner: {}) - validate failed...CANNOT IMPORT", reportid, ownerName);
                        schedulesErrorCount++;
                    } else {
                        try {
                            if (doImport) {
                                // Subscribers are mapped to users here; validateSchedule has
                                // already rejected schedules with any subscriber that does not
                                // resolve.
                                List<AppUser> subscribers = new ArrayList<>();
                                List<String> scheduleSubscribers = sched.getSubscribers();
                                for (String subscriberName : scheduleSubscribers) {
                                    subscribers.add(findUserForImport(subscriberName,references));
                                }
                                // The stored day string is split back into days with splitDays,
                                // and the schedule is owned by the mapped owner and that owner's
                                // key.
                                reportScheduleManager.importSchedule(new ReportSchedule(
                                    sched.getFrequency(),
                                    sched.getTime(),
                                    ReportSchedule.splitDays(sched.getDays()),
                                    ownerUser,
                                    ownerUser.getKey(),
                                    reportid,
                                    subscribers
                                ));
                                schedulesImportCount++;
                            }
                        } catch(Exception ex) {
                            logger.error("==> Schedule for report \"{}\" (owner: {}) - IMPORT FAILED with error: {}", reportid, ownerName, ex);
                            schedulesErrorCount++;
                            continue;
                        }

                        logger.info("*** Schedule for report \"{}\" (owner: {}) - {}", reportid, ownerName, status);
                    }
                }
            }
        }
        
        // Processed is total minus ignored, and ok is processed minus errors and duplicates. For
        // example, 10 reports with 2 ignored, 1 error and 3 duplicates give processed=8 and ok=4.
        // Collections have no duplicate count, and in preview mode every imported count stays at
        // zero.
        logger.info("---------------------------------------------------------");
        logger.info("Import Complete! [mode={}]", mode);
        logger.info("\tReports ({}): processed={} (ok={} errors={} duplicates={}) ignored={} imported={}",  
                reportsTotalCount, 
                reportsTotalCount - reportsIgnoredCount, 
                reportsTotalCount - reportsIgnoredCount - reportsErrorCount - reportsDuplicateCount,
                reportsErrorCount, reportsDuplicateCount, reportsIgnoredCount, reportsImportCount);
        logger.info("\tCollections ({}): processed={} (ok={} errors={}) ignored={} imported={}",  
                collectionsTotalCount, 
                collectionsTotalCount - collectionsIgnoredCount, 
                collectionsTotalCount - collectionsIgnoredCount - collectionsErrorCount,
                collectionsErrorCount, collectionsIgnoredCount, collectionsImportCount);
        logger.info("\tSchedules ({}): processed={} (ok={} errors={} duplicates={}) ignored={} imported={}",  
                schedulesTotalCount, 
                schedulesTotalCount - schedulesIgnoredCount, 
                schedulesTotalCount - schedulesIgnoredCount - schedulesErrorCount - schedulesDuplicateCount,
                schedulesErrorCount, schedulesDuplicateCount, schedulesIgnoredCount, schedulesImportCount);
    }
}
