/*
 * Registers a Spring component that supplies group options for the default sharing options admin
 * page. All of its behaviour comes from the shared groups support class, typed on
 * EmptyDataplaneHook and OptionContext.
 */
package com.syverix.dataplane.admin.config;

import com.syverix.dataplane.EmptyDataplaneHook;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.report.config.sharing.SharingGroupsOptionsProviderSupport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

/**
 * Provide Groups config options controls on default sharing options page
 */
@Component
public class AdminSharingGroupsOptionsProvider extends SharingGroupsOptionsProviderSupport<EmptyDataplaneHook, OptionContext> {

    public AdminSharingGroupsOptionsProvider(AppUserManager appUserManager, AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
                                             @ComponentImport GroupManager groupManager) {

        // Hands all three collaborators to the support base class and keeps no fields of its own;
        // GroupManager comes from the host through @ComponentImport.
        super(appUserManager, appPermissionsAndGroupsManager, groupManager);
    }
}
