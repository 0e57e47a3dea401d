/*
 * Spring component that fixes the group option provider to a string client context and a plain
 * option context. It passes the injected user, permission and host GroupManager services straight
 * to the support class, which does all the work.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.StringClientContext;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class SharingGroupsOptionsProvider extends
        SharingGroupsOptionsProviderSupport<StringClientContext, OptionContext> {

    public SharingGroupsOptionsProvider(AppUserManager appUserManager,
            AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
            @ComponentImport GroupManager groupManager) {
        super(appUserManager, appPermissionsAndGroupsManager, groupManager);
    }

}
