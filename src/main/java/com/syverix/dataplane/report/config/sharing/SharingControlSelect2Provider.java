/*
 * Sharing-control Select2 source for a report, with a string client context. It registers the
 * projects provider and the groups provider, in that order, as its option providers. It also hands
 * the same two instances to the support class, which uses them to validate prefixed selections.
 * The server-side URL is built from the client context's value.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.StringClientContext;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SharingControlSelect2Provider
        extends
        SharingControlSelect2ProviderSupport<StringClientContext, OptionContext, String> {
    private List<OptionProvider<StringClientContext, OptionContext>> providers;

    private SharingProjectOptionsProvider projectOptionsProvider;
    private SharingGroupsOptionsProvider groupsOptionsProvider;

    public SharingControlSelect2Provider(
            SharingProjectOptionsProvider projectOptionsProvider,
            SharingGroupsOptionsProvider groupsOptionsProvider,
            AppUserManager appUserManager,
            @ComponentImport I18nResolver i18nResolver) {
        super(appUserManager, i18nResolver);
        this.projectOptionsProvider = projectOptionsProvider;
        this.groupsOptionsProvider = groupsOptionsProvider;

        // Projects are added before groups, so getOptionProviders lists them in that order.
        providers = new ArrayList<OptionProvider<StringClientContext, OptionContext>>();
        providers.add(projectOptionsProvider);
        providers.add(groupsOptionsProvider);
    }

    @Override
    public String getServerSideUrl(StringClientContext clientContext) {
        // For example, a client context value of "42" gives "/report/42/config/sharing". A null
        // value is concatenated as the text "null".
        return "/report/" + clientContext.getValue() + "/config/sharing";
    }

    @Override
    protected List<OptionProvider<StringClientContext, OptionContext>> getOptionProviders() {
        return providers;
    }

    @Override
    public SharingGroupsOptionsProviderSupport<StringClientContext, OptionContext> getGroupsProvider() {
        // This returns the same instance that sits in the providers list, so listing and
        // validation of groups go through one provider.
        return groupsOptionsProvider;
    }

    @Override
    public SharingProjectOptionsProviderSupport<StringClientContext, OptionContext> getProjectsProvider() {
        return projectOptionsProvider;
    }
}
