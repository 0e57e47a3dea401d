// Stand-in for the host (Jira): the priority manager.
package host;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.List;

/** The priorities of {@code priority}, in sequence order. */
public class HostPriorityManager implements PriorityManager {
    private final HostTables tables;
    private final HostTranslationManager translations;

    public HostPriorityManager(HostTables tables, HostTranslationManager translations) {
        this.tables = tables;
        this.translations = translations;
    }

    @Override
    public List<Priority> getPriorities() {
        return new ArrayList<>(tables.query("SELECT id, sequence, pname, description, iconurl FROM priority ORDER BY sequence, id",
                rs -> new HostPriority(rs, translations)));
    }
}
