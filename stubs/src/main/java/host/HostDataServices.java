// Stand-in for the host (Jira): the host services that read Jira's data.
package host;

import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

/**
 * Provides the host services that read Jira's data in the host's tables
 * ({@code host/jira-schema.sql}): issues, projects, the issue constants, custom fields and their
 * values, change history, comments, links and link types, field layouts, translations, and the
 * host's settings and properties.
 */
public final class HostDataServices {
    private HostDataServices() {
    }

    public static void register(HostServices services, HostDatabase database) {
        HostSettings settings = HostSettings.fromSystemProperties();
        HostTables tables = new HostTables(database);
        HostTranslationManager translations = new HostTranslationManager(tables);
        HostResolutionManager resolutions = new HostResolutionManager(tables, translations);
        HostApplicationProperties applicationProperties = new HostApplicationProperties(tables, settings.getPort());
        HostLocaleManager locales = new HostLocaleManager(tables);
        HostTimeZoneManager timeZones = new HostTimeZoneManager(applicationProperties);

        HostPriorityManager priorities = new HostPriorityManager(tables, translations);
        HostIssueManager issues = new HostIssueManager(tables, resolutions, priorities);

        services.provide(IssueManager.class, issues);
        services.provide(ProjectManager.class, new HostProjectManager(tables));
        services.provide(StatusManager.class, new HostStatusManager(tables, translations));
        services.provide(PriorityManager.class, priorities);
        services.provide(ResolutionManager.class, resolutions);
        services.provide(IssueTypeManager.class, new HostIssueTypeManager(tables, translations));
        services.provide(StatusCategoryManager.class, new HostStatusCategoryManager(tables));
        services.provide(CustomFieldManager.class, new HostCustomFieldManager(tables, translations));
        services.provide(CustomFieldValuePersister.class, new HostCustomFieldValuePersister());
        services.provide(ChangeHistoryManager.class, new HostChangeHistoryManager(tables));
        services.provide(IssueLinkTypeManager.class, new HostIssueLinkTypeManager(tables));
        // These lookups take only what has already been provided, so the permission, user and
        // servlet context services must be registered before this runs; Jira's component container
        // wires components whatever order they are registered in.
        services.provide(IssueLinkService.class, new HostIssueLinks(tables, issues, (PermissionManager) services.getProvided().get(PermissionManager.class)));
        services.provide(CommentManager.class, new HostComments(tables, (UserManager) services.getProvided().get(UserManager.class)));
        services.provide(FieldLayoutManager.class, new HostFieldLayouts());
        services.provide(OfBizDelegator.class, new HostOfBizDelegator(tables));
        services.provide(TranslationManager.class, translations);
        services.provide(LocaleManager.class, locales);
        services.provide(SystemInfoUtils.class,
                new HostSystemInfoUtils((ServletContextFactory) services.getProvided().get(ServletContextFactory.class)));
        services.provide(JiraThreadLocalUtil.class, new HostJiraThreadLocalUtil());
        services.provide(BuildUtilsInfo.class, new HostBuildUtilsInfo());
        services.provide(JiraHome.class, new HostJiraHome(settings.getHome()));
        services.provide(PluginSettingsFactory.class, new HostPluginSettingsFactory(tables));
        services.provide(I18nResolver.class, new HostI18nResolver());
        services.provide(ApplicationProperties.class, applicationProperties);
        services.provide(com.atlassian.jira.avatar.AvatarService.class, new HostAvatars(applicationProperties));
        services.provide(com.atlassian.sal.api.ApplicationProperties.class, new HostSalApplicationProperties(applicationProperties));
        services.provide(TimeZoneManager.class, timeZones);
        services.provide(DateTimeFormatter.class, new HostDateTimeFormatter(applicationProperties, timeZones, locales));
    }
}
