/*
 * Offers the projects the searching user holds permission 10 on as selectable options, and
 * validates a submitted project id against the same permission for the current user. Search
 * matches the pattern against either the project name or the key, keeps the order returned by the
 * permissions manager, and hands the result to the shared paginate step.
 */
package com.syverix.dataplane.report.config.superbar;

import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.ConfigKey;
import com.syverix.dataplane.ConfigOptionContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class ProjectOptionsProvider extends OptionProvider<ConfigKey, ConfigOptionContext> {
    private AppPermissionsAndGroupsManager permissionsManager;
    private ProjectManager projectManager;
    private AppUserManager userManager;

    public ProjectOptionsProvider(AppPermissionsAndGroupsManager permissionsManager,
            @ComponentImport ProjectManager projectManager, AppUserManager userManager) {
        this.permissionsManager = permissionsManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
    }


    @Override
    public MatchingOptions provideMatchingOptions(SearchContext<ConfigKey> context) {
        MatchingOptions result = new MatchingOptions();
        for (Project project : permissionsManager.getProjectObjects(10, context.getUser())) {
            // A project matches if either its name or its key matches. For example, typing the key
            // finds a project whose name is unrelated.
            if (matchesSearchTerm(project.getName(), context.getPattern()) ||
                matchesSearchTerm(project.getKey(), context.getPattern())) {
                result.addOption(toOptionTransport(project));
            }
        }

        // No sort is applied here, unlike the board and category providers.
        return paginate(result, context);
    }

    @Override
    public ReportConfigOptionValue validateOption(ConfigOptionContext optionContext, String projectIdString) {
        // The current user comes from the user manager, not from the option context.
        AppUser user = userManager.getCurrentUser();
        // An unparseable id returns null before any project lookup.
        Long projectId = parseId(projectIdString);
        if (projectId == null) {
            return null;
        }
        Project project = projectManager.getProjectObj(projectId);
        // A project is returned only if it exists and the user holds the permission; otherwise
        // null rejects the submitted value.
        if (project != null && permissionsManager.hasPermission(10, project, user)) {
            return toReportOption(toOptionTransport(project));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return CommonI18nKeys.projectsKey;
    }

    private static ServerSideSelect2OptionTransport toOptionTransport(Project project) {
        // Id is "%p%" plus the project id; the label is "Name (KEY)", for example "Billing (BIL)".
        return new ServerSideSelect2OptionTransport("%p%" + project.getId(), project.getName() + " (" +project.getKey()+")");
    }
}
