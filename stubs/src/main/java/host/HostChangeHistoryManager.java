// Stand-in for the host (Jira): the change history manager.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericValue;

/** The change history of issues: their {@code changegroup}s, oldest first, with their {@code changeitem}s. */
public class HostChangeHistoryManager implements ChangeHistoryManager {
    private final HostTables tables;

    public HostChangeHistoryManager(HostTables tables) {
        this.tables = tables;
    }

    /**
     * The issue's change groups, oldest first. The stand-in has no field security: every change is
     * shown to every user.
     */
    @Override
    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        Map<Long, List<ChangeItemBean>> items = new LinkedHashMap<>();
        List<Object[]> groups = tables.query("SELECT id, author, created FROM changegroup WHERE issueid = ? ORDER BY created, id",
                rs -> new Object[] {HostTables.getLong(rs, "id"), rs.getString("author"), rs.getTimestamp("created")}, issue.getId());
        for (Object[] group : groups) {
            items.put((Long) group[0], new ArrayList<>());
        }
        tables.query("SELECT g.id AS groupid, g.created, c.fieldtype, c.field, c.oldvalue, c.oldstring, c.newvalue, c.newstring"
                + " FROM changeitem c JOIN changegroup g ON g.id = c.groupid WHERE g.issueid = ? ORDER BY c.id", rs -> {
                    items.get(HostTables.getLong(rs, "groupid")).add(new ChangeItemBean(rs.getString("fieldtype"), rs.getString("field"),
                            rs.getString("oldvalue"), rs.getString("oldstring"), rs.getString("newvalue"), rs.getString("newstring"),
                            rs.getTimestamp("created")));
                    return null;
                }, issue.getId());
        List<ChangeHistory> histories = new ArrayList<>();
        for (Object[] group : groups) {
            histories.add(new HostChangeHistory((Long) group[0], issue.getId(), (String) group[1], (Timestamp) group[2], items.get(group[0])));
        }
        return histories;
    }

    /** The issue's latest change group as the change log of an issue event ("ChangeGroup": id, issue, author, created), or null. */
    public GenericValue getLatestChangeLog(long issueId) {
        return tables.queryOne("SELECT id, author, created FROM changegroup WHERE issueid = ? ORDER BY created DESC, id DESC", rs -> {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("id", HostTables.getLong(rs, "id"));
            fields.put("issue", issueId);
            fields.put("author", rs.getString("author"));
            fields.put("created", rs.getTimestamp("created"));
            return new GenericValue("ChangeGroup", fields);
        }, issueId);
    }
}
