// Stand-in for the host (Jira): the issue manager.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The issues of {@code jiraissue}, keyed by their project's current key; null for an id or key the host has not. */
public class HostIssueManager implements IssueManager {
    private static final String ISSUES = "SELECT i.*, p.pkey"
            + " FROM jiraissue i JOIN project p ON p.id = i.project";
    private final HostTables tables;
    private final HostResolutionManager resolutions;
    private final HostPriorityManager priorities;

    public HostIssueManager(HostTables tables, HostResolutionManager resolutions, HostPriorityManager priorities) {
        this.tables = tables;
        this.resolutions = resolutions;
        this.priorities = priorities;
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return id == null ? null : tables.queryOne(ISSUES + " WHERE i.id = ?", this::issue, id);
    }

    /** The issue with the key: a key (current or former) of its project, "-", its number. */
    @Override
    public MutableIssue getIssueObject(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        if (dash <= 0) {
            return null;
        }
        long number;
        try {
            number = Long.parseLong(key.substring(dash + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        String projectKey = key.substring(0, dash);
        return tables.queryOne(ISSUES + " WHERE i.issuenum = ? AND (p.pkey = ? OR p.id IN"
                + " (SELECT project_id FROM project_key WHERE project_key = ?))", this::issue, number, projectKey, projectKey);
    }

    /** The issues with the ids, in the order of the ids; ids the host has not are left out. */
    @Override
    public List<MutableIssue> getIssueObjects(Collection<Long> ids) {
        if (ids.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, HostIssue> found = new LinkedHashMap<>();
        for (HostIssue issue : tables.query(ISSUES + " WHERE i.id IN (" + HostTables.placeholders(ids.size()) + ")",
                this::issue, ids.toArray())) {
            found.put(issue.getId(), issue);
        }
        List<MutableIssue> issues = new ArrayList<>();
        for (Long id : ids) {
            HostIssue issue = found.get(id);
            if (issue != null) {
                issues.add(issue);
            }
        }
        return issues;
    }

    /** The issue with the id, or, when the host no longer has it, an issue that knows only its id. */
    public HostIssue getIssueOrDeleted(long id) {
        MutableIssue issue = getIssueObject(id);
        return issue != null ? (HostIssue) issue : HostIssue.deleted(id);
    }

    /** The issues that the sub-task link type ({@code pstyle} "jira_subtask") links the issue to. */
    Collection<Issue> getSubTaskObjects(long issueId) {
        return new ArrayList<>(getIssueObjects(tables.query("SELECT l.destination FROM issuelink l JOIN issuelinktype t ON t.id = l.linktype"
                + " WHERE l.source = ? AND t.pstyle = ? ORDER BY l.sequence, l.id", rs -> HostTables.getLong(rs, "destination"),
                issueId, HostIssueLinkType.SUBTASK_STYLE)));
    }

    Resolution getResolution(String id) {
        return resolutions.get(id);
    }

    /** The priority with the id, or null. */
    Priority getPriority(String id) {
        return priorities.getPriorities().stream().filter(priority -> priority.getId().equals(id)).findFirst().orElse(null);
    }

    private HostIssue issue(ResultSet rs) throws SQLException {
        Map<String, Object> row = new HashMap<>();
        for (int column = 1; column <= rs.getMetaData().getColumnCount(); column++) {
            row.put(rs.getMetaData().getColumnLabel(column), rs.getObject(column));
        }
        return new HostIssue(HostTables.getLong(rs, "id"), rs.getString("pkey") + "-" + HostTables.getLong(rs, "issuenum"), row, this);
    }
}
