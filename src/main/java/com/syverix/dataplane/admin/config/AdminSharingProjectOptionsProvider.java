/*
 * Supplies project options for the default sharing options admin page, reusing the shared projects
 * support class. It adds two project-specific steps: rendering a Project as a Select2 option, and
 * resolving a key back to a Project through ProjectManager. getProjectByKey turns the key into an
 * id with the inherited parseId before the lookup.
 */
package com.syverix.dataplane.admin.config;

import com.syverix.dataplane.EmptyDataplaneHook;
import com.syverix.dataplane.OptionContext;
import com.syverix.dataplane.report.config.sharing.SharingProjectOptionsProviderSupport;
import com.syverix.dataplane.rest.transport.ServerSideSelect2OptionTransport;
import com.syverix.dataplane.util.AppPermissionsAndGroupsManager;
import com.syverix.dataplane.util.AppUserManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.stereotype.Component;

/**
 * Provide Project config options controls on default sharing options page
 */
@Component
public class AdminSharingProjectOptionsProvider extends SharingProjectOptionsProviderSupport<EmptyDataplaneHook, OptionContext> {

    /**
     * Used only by getProjectByKey; the base class receives the other collaborators.
     */
    private ProjectManager projectManager;

    public AdminSharingProjectOptionsProvider(AppPermissionsAndGroupsManager appPermissionsAndGroupsManager,
                                              @ComponentImport ProjectManager projectManager,
                                              AppUserManager appUserManager) {
        super(appPermissionsAndGroupsManager, appUserManager);
        this.projectManager = projectManager;
    }

    @Override
    public ServerSideSelect2OptionTransport toOptionTransport(Project entity) {
        // Example: project id 10000, name Demo and key DEMO give option id "/p/10000" and label
        // "Demo (DEMO)".
        return new ServerSideSelect2OptionTransport("/p/" + entity.getId(), entity.getName() + " (" + entity.getKey() + ")");
    }

    @Override
    public Project getProjectByKey(String key) {
        // The key is converted by the inherited parseId and then looked up by id, not by project
        // key; whatever ProjectManager returns for an unknown id is passed straight back.
        return projectManager.getProjectObj(parseId(key));
    }
}
