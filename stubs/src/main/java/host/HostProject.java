// Stand-in for the host (Jira): a project.
package host;

import com.atlassian.jira.project.Project;

/** A row of {@code project}. */
public class HostProject implements Project {
    private final Long id;
    private final String key;
    private final String name;
    private final String leadUserKey;
    private final String description;

    public HostProject(Long id, String key, String name, String leadUserKey, String description) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.leadUserKey = leadUserKey;
        this.description = description;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getLeadUserKey() {
        return leadUserKey;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostProject && id.equals(((HostProject) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + key + ")";
    }
}
