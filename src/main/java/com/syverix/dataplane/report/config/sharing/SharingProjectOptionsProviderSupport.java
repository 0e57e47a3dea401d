/*
 * Lists and validates projects for sharing. Listing asks the permissions manager for the search
 * user's projects, keeps each one whose name or key matches the search pattern and paginates them.
 * Validation resolves a bare key through the subclass and accepts the project only if the current
 * user passes the permission check. Subclasses decide how a key is looked up and how a project is
 * rendered as an option.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.ClientContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.CommonI18nKeys;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUser;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.project.Project;

public abstract class SharingProjectOptionsProviderSupport<CLIENTCTX extends ClientContext, T extends OptionContext>
        extends OptionProvider<CLIENTCTX, T> {
    private AppPermissionsAndGroupsManager permissionsAndGroupsManager;
    private AppUserManager appUserManager;

    public SharingProjectOptionsProviderSupport(
            AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
            AppUserManager appUserManager) {
        this.permissionsAndGroupsManager = appPermissionsAndGroupsManager;
        this.appUserManager = appUserManager;
    }

    @Override
    public MatchingOptions provideMatchingOptions(
            SearchContext<CLIENTCTX> context) {
        MatchingOptions result = new MatchingOptions();
        // The value 10 passed here is the same value passed to hasPermission in validateOption.
        for (Project p : permissionsAndGroupsManager.getProjectObjects(
                10, context.getUser())) {
            // A project is kept when either its name or its key matches. A search that hits only
            // the key "APL" still returns the project named "Apollo".
            if (matchesSearchTerm(p.getName(), context.getPattern())
                    || matchesSearchTerm(p.getKey(), context.getPattern()))
                result.addOption(toOptionTransport(p));
        }

        return paginate(result, context);
    }

    @Override
    public ReportConfigOptionValue validateOption(T optionContext, String option) {
        // Validation checks the user from appUserManager, while listing uses the user carried in
        // the search context.
        AppUser currentUser = appUserManager.getCurrentUser();
        final Project project = getProjectByKey(option);
        // The && short-circuits, so hasPermission is never called with a null project. An unknown
        // key and a denied permission both return null.
        if (project != null
                && permissionsAndGroupsManager.hasPermission(
                        10, project, currentUser)) {
            return toReportOption(toOptionTransport(project));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return CommonI18nKeys.projectsKey;
    }

    public abstract ServerSideSelect2OptionTransport toOptionTransport(
            Project project);

    public abstract Project getProjectByKey(String key);
}
