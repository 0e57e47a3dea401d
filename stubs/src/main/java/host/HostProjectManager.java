// Stand-in for the host (Jira): the manager of the projects and project categories.
package host;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The projects of {@code project} (with their former keys in {@code project_key}) and the
 * categories of {@code projectcategory}, joined to projects through {@code nodeassociation}.
 */
public class HostProjectManager implements ProjectManager {
    private static final String PROJECTS = "SELECT id, pkey, pname, lead, description FROM project";
    private static final String CATEGORIES = "SELECT id, cname, description FROM projectcategory";
    private final HostTables tables;

    public HostProjectManager(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : tables.queryOne(PROJECTS + " WHERE id = ?", HostProjectManager::project, id);
    }

    /** The project whose key, current or former, this is. */
    @Override
    public Project getProjectObjByKey(String projectKey) {
        return projectKey == null ? null : tables.queryOne(PROJECTS + " WHERE pkey = ? OR id IN"
                + " (SELECT project_id FROM project_key WHERE project_key = ?) ORDER BY CASE WHEN pkey = ? THEN 0 ELSE 1 END",
                HostProjectManager::project, projectKey, projectKey, projectKey);
    }

    /** The project with the name, in any case. */
    @Override
    public Project getProjectObjByName(String projectName) {
        return projectName == null ? null
                : tables.queryOne(PROJECTS + " WHERE LOWER(pname) = LOWER(?)", HostProjectManager::project, projectName);
    }

    /** All projects, by name. */
    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<>(tables.query(PROJECTS + " ORDER BY LOWER(pname), id", HostProjectManager::project));
    }

    @Override
    public Collection<ProjectCategory> getAllProjectCategories() {
        return new ArrayList<>(tables.query(CATEGORIES + " ORDER BY LOWER(cname), id", HostProjectManager::category));
    }

    @Override
    public ProjectCategory getProjectCategoryObject(Long id) {
        return id == null ? null : tables.queryOne(CATEGORIES + " WHERE id = ?", HostProjectManager::category, id);
    }

    @Override
    public ProjectCategory getProjectCategoryForProject(Project project) {
        return project == null ? null : tables.queryOne(CATEGORIES + " WHERE id IN (SELECT sink_node_id FROM nodeassociation"
                + " WHERE source_node_id = ? AND source_node_entity = 'Project' AND sink_node_entity = 'ProjectCategory'"
                + " AND association_type = 'ProjectCategory')", HostProjectManager::category, project.getId());
    }

    /** The project's current key and its former keys. */
    @Override
    public Set<String> getAllProjectKeys(Long projectId) {
        Set<String> keys = new LinkedHashSet<>(tables.query("SELECT pkey FROM project WHERE id = ?", rs -> rs.getString(1), projectId));
        keys.addAll(tables.query("SELECT project_key FROM project_key WHERE project_id = ? ORDER BY id", rs -> rs.getString(1), projectId));
        return keys;
    }

    private static HostProject project(ResultSet rs) throws SQLException {
        return new HostProject(HostTables.getLong(rs, "id"), rs.getString("pkey"), rs.getString("pname"), rs.getString("lead"),
                rs.getString("description"));
    }

    private static HostProjectCategory category(ResultSet rs) throws SQLException {
        return new HostProjectCategory(HostTables.getLong(rs, "id"), rs.getString("cname"), rs.getString("description"));
    }
}
