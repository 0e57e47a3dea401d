/*
 * Builds the Select2 sharing control for the default sharing options admin page by combining the
 * project and groups providers. The constructor fixes the provider list once, in
 * project-then-groups order. The overrides hand that list, each single provider and the JSON
 * endpoint path to the support base class, which does the option work.
 */
package com.syverix.dataplane.admin.config;

import com.syverix.dataplane.EmptyDataplaneHook;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.OptionProvider;
import com.syverix.dataplane.report.config.sharing.SharingControlSelect2ProviderSupport;
import com.syverix.dataplane.report.config.sharing.SharingGroupsOptionsProviderSupport;
import com.syverix.dataplane.report.config.sharing.SharingProjectOptionsProviderSupport;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Select2 options provider for the default sharing options admin page
 */
@Component
public class AdminSharingSelect2Provider extends SharingControlSelect2ProviderSupport<EmptyDataplaneHook, OptionContext, Long> {

    /**
     * Built once in the constructor and returned as the same instance on every getOptionProviders
     * call, so any change a caller makes to it affects every later use.
     */
    private List<OptionProvider<EmptyDataplaneHook, OptionContext>> providers;
    private AdminSharingProjectOptionsProvider projectOptionsProvider;
    private AdminSharingGroupsOptionsProvider groupsOptionsProvider;

    public AdminSharingSelect2Provider(AdminSharingProjectOptionsProvider projectOptionsProvider,
                                       AdminSharingGroupsOptionsProvider groupsOptionsProvider,
                                       AppUserManager appUserManager, @ComponentImport I18nResolver i18nResolver) {
        super(appUserManager, i18nResolver);
        this.projectOptionsProvider = projectOptionsProvider;
        this.groupsOptionsProvider = groupsOptionsProvider;

        // Insertion order is the order the base class receives the providers: projects first, then
        // groups.
        providers = new ArrayList<OptionProvider<EmptyDataplaneHook, OptionContext>>();
        providers.add(projectOptionsProvider);
        providers.add(groupsOptionsProvider);
    }

    @Override
    public String getServerSideUrl(EmptyDataplaneHook context) {
        // The path is fixed and the hook argument is not used.
        return "/admin/defaultSharingOptions.json";
    }

    @Override
    protected List<OptionProvider<EmptyDataplaneHook, OptionContext>> getOptionProviders() {
        return providers;
    }

    @Override
    public SharingGroupsOptionsProviderSupport<EmptyDataplaneHook, OptionContext> getGroupsProvider() {
        return groupsOptionsProvider;
    }

    @Override
    public SharingProjectOptionsProviderSupport<EmptyDataplaneHook, OptionContext> getProjectsProvider() {
        return projectOptionsProvider;
    }
}
