// Stand-in for the host's API (Jira): the manager of the projects and project categories.
package com.atlassian.jira.project;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByKey(String projectKey);

    Project getProjectObjByName(String projectName);

    List<Project> getProjectObjects();

    Collection<ProjectCategory> getAllProjectCategories();

    ProjectCategory getProjectCategoryObject(Long id);

    ProjectCategory getProjectCategoryForProject(Project project);

    Set<String> getAllProjectKeys(Long projectId);
}
