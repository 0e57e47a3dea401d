// Stand-in for the host (Jira): the issue link service.
package host;

import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The links of an issue from {@code issuelink} and {@code issuelinktype}: outward to the issues it
 * is the source of, inward from those it is the destination of. Linked issues the user may not
 * browse are left out.
 */
public class HostIssueLinks implements IssueLinkService {
    private final HostTables tables;
    private final IssueManager issues;
    private final PermissionManager permissions;

    public HostIssueLinks(HostTables tables, IssueManager issues, PermissionManager permissions) {
        this.tables = tables;
        this.issues = issues;
        this.permissions = permissions;
    }

    /** The issue's links as the user sees them, without the host's own link types when {@code excludeSystemLinks}. */
    @Override
    public IssueLinkResult getIssueLinks(ApplicationUser user, Issue issue, boolean excludeSystemLinks) {
        Links links = new Links();
        tables.query("SELECT l.source, l.destination, t.id, t.linkname, t.inward, t.outward, t.pstyle FROM issuelink l"
                + " JOIN issuelinktype t ON t.id = l.linktype WHERE l.source = ? OR l.destination = ? ORDER BY l.sequence, l.id", rs -> {
                    HostIssueLinkType type = new HostIssueLinkType(HostTables.getLong(rs, "id"), rs.getString("linkname"),
                            rs.getString("inward"), rs.getString("outward"), rs.getString("pstyle"));
                    boolean outward = issue.getId().equals(HostTables.getLong(rs, "source"));
                    Issue other = issues.getIssueObject(HostTables.getLong(rs, outward ? "destination" : "source"));
                    if (!(excludeSystemLinks && type.isSystemLinkType()) && permissions.hasPermission(HostJqlSearch.BROWSE_PROJECTS, other, user)) {
                        links.types.putIfAbsent(type.getName(), type);
                        (outward ? links.outward : links.inward).computeIfAbsent(type.getName(), name -> new ArrayList<>()).add(other);
                    }
                    return null;
                }, issue.getId(), issue.getId());
        return new IssueLinkResult() {
            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public LinkCollection getLinkCollection() {
                return links;
            }
        };
    }

    /** An issue's links by the name of their type. */
    static final class Links implements LinkCollection {
        private final Map<String, IssueLinkType> types = new LinkedHashMap<>();
        private final Map<String, List<Issue>> outward = new LinkedHashMap<>();
        private final Map<String, List<Issue>> inward = new LinkedHashMap<>();

        @Override
        public Set<IssueLinkType> getLinkTypes() {
            return new LinkedHashSet<>(types.values());
        }

        @Override
        public List<Issue> getOutwardIssues(String linkName) {
            return outward.getOrDefault(linkName, new ArrayList<>());
        }

        @Override
        public List<Issue> getInwardIssues(String linkName) {
            return inward.getOrDefault(linkName, new ArrayList<>());
        }

        /** The linked issues, outward ones first. */
        @Override
        public Collection<Issue> getAllIssues() {
            Set<Issue> all = new LinkedHashSet<>();
            outward.values().forEach(all::addAll);
            inward.values().forEach(all::addAll);
            return all;
        }
    }
}
