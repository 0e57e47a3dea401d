// Stand-in for the host (Jira): a project category.
package host;

import com.atlassian.jira.project.ProjectCategory;

/** A row of {@code projectcategory}. */
public class HostProjectCategory implements ProjectCategory {
    private final Long id;
    private final String name;
    private final String description;

    public HostProjectCategory(Long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostProjectCategory && id.equals(((HostProjectCategory) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
