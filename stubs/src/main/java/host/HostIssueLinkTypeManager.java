// Stand-in for the host (Jira): the issue link type manager.
package host;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The link types of {@code issuelinktype}, by name. */
public class HostIssueLinkTypeManager implements IssueLinkTypeManager {
    private final HostTables tables;

    public HostIssueLinkTypeManager(HostTables tables) {
        this.tables = tables;
    }

    /** All link types, or, when {@code excludeSystemLinks}, those that are not the host's own (style "jira_..."). */
    @Override
    public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
        List<HostIssueLinkType> types = tables.query("SELECT id, linkname, inward, outward, pstyle FROM issuelinktype ORDER BY linkname, id",
                rs -> new HostIssueLinkType(HostTables.getLong(rs, "id"), rs.getString("linkname"), rs.getString("inward"),
                        rs.getString("outward"), rs.getString("pstyle")));
        if (excludeSystemLinks) {
            types.removeIf(HostIssueLinkType::isSystemLinkType);
        }
        return new ArrayList<>(types);
    }
}
