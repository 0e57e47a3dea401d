/*
 * Returns all project keys the platform records for a project id, and guards against ids that
 * match no project.
 */
package com.syverix.dataplane.util;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AppProjectManager {
    private ProjectManager projectManager;

    public AppProjectManager(@ComponentImport ProjectManager projectManager) {
        this.projectManager = Objects.requireNonNull(projectManager);
    }

    /**
     * The project is looked up first, so an id with no project gives an immutable empty set and
     * the key query is never run for it.
     */
    public Set<String> getAllProjectKeys(Long projectId) {
        // an unknown project yields an empty set
        if (projectManager.getProjectObj(projectId) == null) {
            return Collections.emptySet();
        }
        return projectManager.getAllProjectKeys(projectId);
    }

}
