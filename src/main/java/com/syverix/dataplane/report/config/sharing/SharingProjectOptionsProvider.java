/*
 * Concrete project option provider. It resolves project keys through the host ProjectManager and
 * renders each project as an option whose id is the key with a "/p/" prefix and whose text shows
 * both name and key. The support class handles listing, permission checks and validation around
 * these two methods.
 */
package com.syverix.dataplane.report.config.sharing;

import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.StringClientContext;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

@Component
public class SharingProjectOptionsProvider
        extends
        SharingProjectOptionsProviderSupport<StringClientContext, OptionContext> {
    private ProjectManager projectManager;

    public SharingProjectOptionsProvider(
            AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
            @ComponentImport ProjectManager projectManager,
            AppUserManager appUserManager) {
        super(appPermissionsAndGroupsManager, appUserManager);
        this.projectManager = projectManager;
    }

    @Override
    public ServerSideSelect2OptionTransport toOptionTransport(Project project) {
        return new ServerSideSelect2OptionTransport(
                "/p/" + project.getKey(),
                project.getName() + " (" + project.getKey() + ")");
    }

    @Override
    public Project getProjectByKey(String key) {
        return projectManager.getProjectObjByKey(key);
    }
}
