/*
 * Gathers thirty-one platform services and plugin helpers into one Spring component, so code that
 * needs many of them can take this single object and reach each one through a getter. Spring fills
 * the main constructor: parameters marked @ComponentImport are imported as services of the host
 * application, and the rest are taken from this plugin's own context. The copy constructor builds
 * a second holder that shares the very same service instances. Nothing here checks or replaces the
 * references after construction.
 */
package com.syverix.dataplane.util;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.chart.ChartDownloadManager;
import com.syverix.dataplane.report.generator.CustomFieldBulkLoader;
import com.syverix.dataplane.report.generator.IssueLinkHelper;
import com.syverix.dataplane.util.pdf.PdfHelper;
import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.bc.portal.PortalPageService;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.webresource.PluginResourceLocator;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;

import org.springframework.stereotype.Component;

@Component
public class AppContextAutowire {
    /**
     * Host services and plugin helpers are kept only to be handed out; each field is assigned
     * once, in the main constructor, and read back by its getter.
     */
    private ApplicationProperties applicationProperties;
    private WebResourceManager webResourceManager;
    private WebResourceUrlProvider webResourceUrlProvider;
    private GroupManager groupManager;
    private ProjectManager projectManager;
    private TimeZoneManager timeZoneManager;
    private StatusManager statusManager;
    /**
     * Plugin wrapper that looks up saved filters and runs shared-filter searches on behalf of an
     * AppUser.
     */
    private AppSearchRequestService appSearchRequestService;
    /**
     * Plugin wrapper for global, issue, project and project-category permission checks and for
     * group lookups by permission or by user.
     */
    private AppPermissionsAndGroupsManager appPermissionsAndGroupsManager;
    private IssueManager issueManager;
    private ConfigManager configManager;
    private TempFileManager tempFileManager;
    private CommentManager commentManager;
    private SortOrderHelper sortOrderHelper;
    private TranslationHelper translationHelper;
    private PluginResourceLocator pluginResourceLocator;
    private ChartDownloadManager chartDownloadManager;
    /**
     * Plugin utility whose verifyArgument check guards the AppUser constructor against a null
     * platform user.
     */
    private AppUtil appUtil;
    private PdfHelper pdfHelper;
    private I18nResolver i18nResolver;
    /**
     * Plugin helper that resolves the current user and each user's locale, time zone and date-time
     * formatter, and that can change the logged-in user.
     */
    private AppUserManager appUserManager;
    private PortalPageManager portalPageManager;
    private PortalPageService portalPageService;
    private JiraAgileProxy jiraAgileProxy;
    private CustomFieldManager customFieldManager;
    private ChangeHistoryManager changeHistoryManager;
    private CustomFieldBulkLoader customFieldBulkLoader;
    private FieldLayoutManager fieldLayoutManager;
    private IssueLinkService issueLinkService;
    private IssueLinkHelper issueLinkHelper;
    private CachedValuesConfigManager cachedValuesConfigManager;

    /**
     * Spring calls this constructor with one argument per field. No argument is checked, so a null
     * passed here is stored and later returned by its getter as null. To add a dependency, add the
     * field, the parameter, the assignment, the argument at the same position in the copy
     * constructor, and a getter.
     */
    public AppContextAutowire(
                   @ComponentImport ApplicationProperties applicationProperties,
                   @ComponentImport WebResourceManager webResourceManager,
                   @ComponentImport WebResourceUrlProvider webResourceUrlProvider,
                   @ComponentImport GroupManager groupManager,
                   @ComponentImport ProjectManager projectManager,
                   @ComponentImport TimeZoneManager timeZoneManager,
                   @ComponentImport StatusManager statusManager,
                   AppSearchRequestService appSearchRequestService,
                   AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
                   @ComponentImport IssueManager issueManager,
                   ConfigManager configManager,
                   TempFileManager tempFileManager,
                   @ComponentImport CommentManager commentManager,
                   SortOrderHelper sortOrderHelper,
                   TranslationHelper translationHelper,
                   @ComponentImport PluginResourceLocator pluginResourceLocator,
                   ChartDownloadManager chartDownloadManager,
                   AppUtil appUtil,
                   PdfHelper pdfHelper,
                   @ComponentImport I18nResolver i18nResolver,
                   AppUserManager appUserManager,
                   @ComponentImport PortalPageManager portalPageManager,
                   @ComponentImport PortalPageService portalPageService,
                   JiraAgileProxy jiraAgileProxy,
                   @ComponentImport CustomFieldManager customFieldManager,
                   @ComponentImport ChangeHistoryManager changeHistoryManager,
                   CustomFieldBulkLoader customFieldBulkLoader,
                   @ComponentImport FieldLayoutManager fieldLayoutManager,
                   @ComponentImport IssueLinkService issueLinkService,
                   IssueLinkHelper issueLinkHelper,
                   CachedValuesConfigManager cachedValuesConfigManager) {
        this.applicationProperties = applicationProperties;
        this.webResourceManager = webResourceManager;
        this.webResourceUrlProvider = webResourceUrlProvider;
        this.groupManager = groupManager;
        this.projectManager = projectManager;
        this.timeZoneManager = timeZoneManager;
        this.statusManager = statusManager;
        // The assignments do not follow the parameter order exactly, since issueManager is set
        // before the search and permission wrappers. Each assignment names its own field, so the
        // order has no effect.
        this.issueManager = issueManager;
        this.appSearchRequestService = appSearchRequestService;
        this.appPermissionsAndGroupsManager = appPermissionsAndGroupsManager;
        this.configManager = configManager;
        this.tempFileManager = tempFileManager;
        this.commentManager = commentManager;
        this.sortOrderHelper = sortOrderHelper;
        this.translationHelper = translationHelper;
        this.pluginResourceLocator = pluginResourceLocator;
        this.chartDownloadManager = chartDownloadManager;
        this.appUtil = appUtil;
        this.pdfHelper = pdfHelper;
        this.i18nResolver = i18nResolver;
        this.appUserManager = appUserManager;
        this.portalPageManager = portalPageManager;
        this.portalPageService = portalPageService;
        this.jiraAgileProxy = jiraAgileProxy;
        this.customFieldManager = customFieldManager;
        this.changeHistoryManager = changeHistoryManager;
        this.customFieldBulkLoader = customFieldBulkLoader;
        this.fieldLayoutManager = fieldLayoutManager;
        this.issueLinkService = issueLinkService;
        this.issueLinkHelper = issueLinkHelper;
        this.cachedValuesConfigManager = cachedValuesConfigManager;
    }

    /**
     * Copies references, not services: the new holder and that point to the same objects, so any
     * state held inside a service is shared between them. A null that throws a
     * NullPointerException on the first field read.
     */
    public AppContextAutowire(AppContextAutowire that) {
        // applicationProperties is read from the field, while every other value goes through its
        // getter. The getters are public and the class is not final, so if that is a subclass
        // overriding a getter, the overridden value is copied, but never for
        // applicationProperties. Arguments must keep the main constructor's parameter order, for
        // example getAppSearchRequestService before getIssueManager.
        this(that.applicationProperties,
                that.getWebResourceManager(),
                that.getWebResourceUrlProvider(),
                that.getGroupManager(),
                that.getProjectManager(),
                that.getTimeZoneManager(),
                that.getStatusManager(),
                that.getAppSearchRequestService(),
                that.getAppPermissionsAndGroupsManager(),
                that.getIssueManager(),
                that.getConfigManager(),
                that.getTempFileManager(),
                that.getCommentManager(),
                that.getSortOrderHelper(),
                that.getTranslationHelper(),
                that.getPluginResourceLocator(),
                that.getChartDownloadManager(),
                that.getAppUtil(),
                that.getPdfHelper(),
                that.getI18nResolver(),
                that.getAppUserManager(),
                that.getPortalPageManager(),
                that.getPortalPageService(),
                that.getJiraAgileProxy(),
                that.getCustomFieldManager(),
                that.getChangeHistoryManager(),
                that.getCustomFieldBulkLoader(),
                that.getFieldLayoutManager(),
                that.getIssueLinkService(),
                that.getIssueLinkHelper(),
                that.getCachedValuesConfigManager());
    }

    /**
     * Each getter returns the stored reference as is. There are no setters, so each value stays
     * what the constructor received for as long as the holder lives.
     */
    public ApplicationProperties getApplicationProperties() { return applicationProperties; }
    public WebResourceManager getWebResourceManager() { return webResourceManager; }
    public WebResourceUrlProvider getWebResourceUrlProvider() { return webResourceUrlProvider; }
    public GroupManager getGroupManager() { return groupManager; }
    public ProjectManager getProjectManager() { return projectManager; }
    public TimeZoneManager getTimeZoneManager() { return timeZoneManager; }
    public StatusManager getStatusManager() { return statusManager; }
    public IssueManager getIssueManager() { return issueManager; }
    public AppSearchRequestService getAppSearchRequestService() { return appSearchRequestService; }
    public AppPermissionsAndGroupsManager getAppPermissionsAndGroupsManager() { return appPermissionsAndGroupsManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public TempFileManager getTempFileManager() { return tempFileManager; }
    public CommentManager getCommentManager() { return commentManager; }
    public SortOrderHelper getSortOrderHelper() { return sortOrderHelper; }
    public TranslationHelper getTranslationHelper() { return translationHelper; }
    public PluginResourceLocator getPluginResourceLocator() { return pluginResourceLocator; }
    public ChartDownloadManager getChartDownloadManager() { return chartDownloadManager; }
    public AppUtil getAppUtil() { return appUtil; }
    public PdfHelper getPdfHelper() { return pdfHelper; }
    public I18nResolver getI18nResolver() { return i18nResolver; }
    public AppUserManager getAppUserManager() { return appUserManager; }
    public PortalPageManager getPortalPageManager() { return portalPageManager; }
    public PortalPageService getPortalPageService() { return portalPageService; }
    public JiraAgileProxy getJiraAgileProxy() { return jiraAgileProxy; }
    public CustomFieldManager getCustomFieldManager() { return customFieldManager; }
    public ChangeHistoryManager getChangeHistoryManager() { return changeHistoryManager; }
    public CustomFieldBulkLoader getCustomFieldBulkLoader() { return customFieldBulkLoader; }
    public FieldLayoutManager getFieldLayoutManager() { return fieldLayoutManager; }
    public IssueLinkService getIssueLinkService() { return issueLinkService; }
    public IssueLinkHelper getIssueLinkHelper() { return issueLinkHelper; }
    public CachedValuesConfigManager getCachedValuesConfigManager() {
        return cachedValuesConfigManager;
    }
}
