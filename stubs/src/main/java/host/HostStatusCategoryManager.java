// Stand-in for the host (Jira): the status category manager.
package host;

import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.issue.status.category.StatusCategory;

import java.util.ArrayList;
import java.util.List;

/** The status categories of the host's {@code statuscategory} table, in sequence order. */
public class HostStatusCategoryManager implements StatusCategoryManager {
    private final HostTables tables;

    public HostStatusCategoryManager(HostTables tables) {
        this.tables = tables;
    }

    @Override
    public List<StatusCategory> getStatusCategories() {
        return new ArrayList<>(tables.query("SELECT id, categorykey, name, colorname, sequence FROM statuscategory ORDER BY sequence, id",
                rs -> new HostStatusCategory(HostTables.getLong(rs, "id"), rs.getString("categorykey"), rs.getString("name"),
                        rs.getString("colorname"), HostTables.getLong(rs, "sequence"))));
    }
}
