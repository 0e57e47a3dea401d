// Stand-in for the host (Jira): the comments of issues.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The comments of {@code jiraaction} (action type "comment"). A comment restricted to a group
 * ({@code actionlevel}) is seen by the group's members only, one restricted to a project role
 * ({@code rolelevel}) by the role's actors in the issue's project only ({@code projectroleactor}).
 */
public class HostComments implements CommentManager {
    private static final String MEMBER = "EXISTS (SELECT 1 FROM cwd_membership m WHERE m.membership_type = 'GROUP_USER'"
            + " AND m.lower_parent_name = LOWER(%s) AND m.lower_child_name = ?)";
    private final HostTables tables;
    private final UserManager users;

    public HostComments(HostTables tables, UserManager users) {
        this.tables = tables;
        this.users = users;
    }

    /** The issue's comments the user may see, oldest first. */
    @Override
    public List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
        String name = user == null ? null : user.getName().toLowerCase(Locale.ROOT);
        // Only direct rows of cwd_membership count, for both the comment's group and a group role
        // actor, so a member of a nested subgroup does not see a restricted comment here, unlike
        // Jira with nested groups enabled in the user directory, which counts such members.
        return new ArrayList<>(tables.query("SELECT a.id, a.author, a.actionbody, a.created, a.updated, a.actionlevel, a.rolelevel"
                + " FROM jiraaction a JOIN jiraissue i ON i.id = a.issueid WHERE a.issueid = ? AND a.actiontype = 'comment'"
                + " AND (a.actionlevel IS NULL OR " + String.format(MEMBER, "a.actionlevel") + ")"
                + " AND (a.rolelevel IS NULL OR EXISTS (SELECT 1 FROM projectroleactor r WHERE r.pid = i.project AND r.projectroleid = a.rolelevel"
                + " AND (r.roletype = 'atlassian-user-role-actor' AND r.roletypeparameter = ?"
                + " OR r.roletype = 'atlassian-group-role-actor' AND " + String.format(MEMBER, "r.roletypeparameter") + ")))"
                + " ORDER BY a.created, a.id", rs -> new HostComment(HostTables.getLong(rs, "id"), issue, rs.getString("author"),
                        rs.getString("actionbody"), rs.getTimestamp("created"), rs.getTimestamp("updated"), rs.getString("actionlevel"),
                        HostTables.getLong(rs, "rolelevel")), issue.getId(), name, user == null ? null : user.getKey(), name));
    }

    /** A comment row. */
    final class HostComment implements Comment {
        private final Long id;
        private final Issue issue;
        private final String authorKey;
        private final String body;
        private final Date created;
        private final Date updated;
        private final String groupLevel;
        private final Long roleLevelId;

        HostComment(Long id, Issue issue, String authorKey, String body, Date created, Date updated, String groupLevel, Long roleLevelId) {
            this.id = id;
            this.issue = issue;
            this.authorKey = authorKey;
            this.body = body;
            this.created = created;
            this.updated = updated;
            this.groupLevel = groupLevel;
            this.roleLevelId = roleLevelId;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Issue getIssue() {
            return issue;
        }

        /** The author, or null when the host has no such user. */
        @Override
        public ApplicationUser getAuthorApplicationUser() {
            return users.getUserByKey(authorKey);
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public Date getCreated() {
            return created;
        }

        @Override
        public Date getUpdated() {
            return updated;
        }

        @Override
        public String getGroupLevel() {
            return groupLevel;
        }

        @Override
        public Long getRoleLevelId() {
            return roleLevelId;
        }
    }
}
