/*
 * Lists and validates user groups for sharing. Listing scans every group the GroupManager returns,
 * keeps those whose name matches the search pattern and paginates them. Validation looks a group
 * up by its bare name. Each option's id is the group name with a "/g/" prefix, the same prefix
 * SharingControlSelect2ProviderSupport strips before calling validateOption.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.ClientContext;
import com.syverix.dataplane.MatchingOptions;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.SearchContext;
import com.syverix.dataplane.report.config.ReportConfigOptionValue;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.Collection;

public class SharingGroupsOptionsProviderSupport<CLIENTCTX extends ClientContext, T extends OptionContext>
        extends OptionProvider<CLIENTCTX, T> {

    private AppPermissionsAndGroupsManager permissionsAndGroupsManager;
    private AppUserManager appUserManager;
    private GroupManager groupManager;

    public SharingGroupsOptionsProviderSupport(AppUserManager appUserManager,
            AppPermissionsAndGroupsManager permissionsAndGroupsManager,
            GroupManager groupManager) {
        this.appUserManager = appUserManager;
        this.permissionsAndGroupsManager = permissionsAndGroupsManager;
        this.groupManager = groupManager;
    }

    @Override
    public MatchingOptions provideMatchingOptions(
            SearchContext<CLIENTCTX> context) {
        MatchingOptions result = new MatchingOptions();
        Collection<Group> allGroups = groupManager.getAllGroups();
        for (Group g : allGroups) {
            // Groups are added in the order getAllGroups yields them; no sort is applied here.
            if (matchesSearchTerm(g.getName(), context.getPattern()))
                result.addOption(toOptionTransport(g));
        }
        return paginate(result, context);
    }

    @Override
    public ReportConfigOptionValue validateOption(T optionContext, String option) {
        // Only null is rejected up front. An empty or unknown name goes to getGroup, and a null
        // result from it also gives null.
        if (option == null)
            return null;
        Group g = groupManager.getGroup(option);
        if (g != null) {
            return toReportOption(toOptionTransport(g));
        }
        return null;
    }

    @Override
    public I18nKey getLabelKey() {
        return new I18nKey(
                "com.syverix.dataplane.reportDirectory.savedReports.sharingGroupsTitle");
    }

    /**
     * For example, group "devs" becomes id "/g/devs" with text "devs".
     */
    private static ServerSideSelect2OptionTransport toOptionTransport(Group g) {
        return new ServerSideSelect2OptionTransport(
                "/g/" + g.getName(), g.getName());
    }
}
