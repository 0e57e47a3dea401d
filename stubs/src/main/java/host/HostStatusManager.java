// Stand-in for the host (Jira): the status manager.
package host;

import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The statuses of {@code issuestatus}, in sequence order, with their status categories. */
public class HostStatusManager implements StatusManager {
    private static final String SELECT = "SELECT s.id, s.sequence, s.pname, s.description, s.iconurl,"
            + " c.id AS category_id, c.categorykey, c.name AS category_name, c.colorname, c.sequence AS category_sequence"
            + " FROM issuestatus s LEFT JOIN statuscategory c ON c.id = s.statuscategory";
    private final HostTables tables;
    private final HostTranslationManager translations;

    public HostStatusManager(HostTables tables, HostTranslationManager translations) {
        this.tables = tables;
        this.translations = translations;
    }

    @Override
    public Collection<Status> getStatuses() {
        // Each call reads the tables afresh here, whereas Jira's status manager serves its
        // statuses from the cached issue constants.
        return new ArrayList<>(read(SELECT + " ORDER BY s.sequence, s.id"));
    }

    /** The status with the id, or null. */
    @Override
    public Status getStatus(String id) {
        List<HostStatus> statuses = read(SELECT + " WHERE s.id = ?", id);
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    private List<HostStatus> read(String sql, Object... parameters) {
        return tables.query(sql, rs -> {
            Long categoryId = HostTables.getLong(rs, "category_id");
            HostStatusCategory category = categoryId == null ? null : new HostStatusCategory(categoryId, rs.getString("categorykey"),
                    rs.getString("category_name"), rs.getString("colorname"), HostTables.getLong(rs, "category_sequence"));
            return new HostStatus(rs, category, translations);
        }, parameters);
    }
}
