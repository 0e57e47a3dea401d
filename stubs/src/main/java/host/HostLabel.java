// Stand-in for the host (Jira): an issue label.
package host;

import com.atlassian.jira.issue.label.Label;

/** A row of {@code label}. */
public class HostLabel extends Label {
    private final Long id;
    private final String label;

    public HostLabel(Long id, String label) {
        this.id = id;
        this.label = label;
    }

    public Long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostLabel && label.equals(((HostLabel) o).label);
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
