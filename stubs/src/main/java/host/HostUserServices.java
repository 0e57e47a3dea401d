// Stand-in for the host (Jira): the users, groups and permissions services, on the host's user tables.
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Jira's user services, answering from the host's tables ({@code host/users-schema.sql}): users
 * ({@code cwd_user}, keys in {@code app_user}), groups ({@code cwd_group}), memberships
 * ({@code cwd_membership}), global permissions ({@code globalpermissionentry}) and project
 * permissions ({@code projectpermission}); the user signed in on the current thread; and the
 * licence services of {@link HostLicences}.
 */
public class HostUserServices {
    private static final String USER_COLUMNS = "SELECT u.user_name, u.lower_user_name, u.display_name, u.email_address, u.active,"
            + " COALESCE(a.user_key, u.lower_user_name) AS user_key FROM cwd_user u LEFT JOIN app_user a ON a.lower_user_name = u.lower_user_name";

    private final HostDatabase database;
    private final ThreadLocal<ApplicationUser> signedIn = new ThreadLocal<>();

    private HostUserServices(HostDatabase database) {
        this.database = database;
    }

    /** Provides the user, group, permission and licence services. */
    public static void register(HostServices services, HostDatabase database) {
        HostUserServices users = new HostUserServices(database);
        services.provide(JiraAuthenticationContext.class, users.new AuthenticationContext());
        // the host has no translations of its own in any locale: a key answers itself
        services.provide(I18nHelper.BeanFactory.class, locale -> key -> key);
        services.provide(UserManager.class, users.new Users());
        services.provide(GroupManager.class, users.new Groups());
        services.provide(GlobalPermissionManager.class, users.new GlobalPermissions());
        services.provide(PermissionManager.class, users.new ProjectPermissions());
        HostLicences.register(services);
        services.provide(com.atlassian.jira.application.ApplicationRoleManager.class, new HostApplicationRoles(new HostTables(database)));
    }

    /** A user of the host's user table; also its directory user. */
    static final class HostUser implements ApplicationUser, User {
        private final String key;
        private final String name;
        private final String displayName;
        private final String emailAddress;
        private final boolean active;

        HostUser(String key, String name, String displayName, String emailAddress, boolean active) {
            this.key = key;
            this.name = name;
            this.displayName = displayName;
            this.emailAddress = emailAddress;
            this.active = active;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEmailAddress() {
            return emailAddress;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostUser && key.equals(((HostUser) o).key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public String toString() {
            return name + "(" + key + ")";
        }
    }

    /** A group of the host's group table. */
    static final class HostGroup implements Group {
        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof HostGroup && name.equalsIgnoreCase(((HostGroup) o).name);
        }

        @Override
        public int hashCode() {
            return name.toLowerCase(Locale.ROOT).hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The user signed in on the current thread (set by the sign-in for each request). */
    final class AuthenticationContext implements JiraAuthenticationContext {
        @Override
        public ApplicationUser getUser() {
            return signedIn.get();
        }

        @Override
        public ApplicationUser getLoggedInUser() {
            return signedIn.get();
        }

        @Override
        public void setLoggedInUser(ApplicationUser user) {
            if (user == null) {
                signedIn.remove();
            } else {
                signedIn.set(user);
            }
        }

        @Override
        public void clearLoggedInUser() {
            signedIn.remove();
        }

        /** The host's locale (the stand-in keeps no per-user language). */
        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        /** The host has no translations of its own: a key answers itself, as for a missing key. */
        @Override
        public I18nHelper getI18nHelper() {
            return key -> key;
        }
    }

    /** The users, by key or by name. */
    final class Users implements UserManager {
        @Override
        public ApplicationUser getUserByKey(String userKey) {
            if (userKey == null) {
                return null;
            }
            List<HostUser> users = queryUsers(USER_COLUMNS + " WHERE COALESCE(a.user_key, u.lower_user_name) = ?", userKey);
            return users.isEmpty() ? null : users.get(0);
        }

        @Override
        public ApplicationUser getUserByName(String userName) {
            if (userName == null) {
                return null;
            }
            List<HostUser> users = queryUsers(USER_COLUMNS + " WHERE u.lower_user_name = ?", userName.toLowerCase(Locale.ROOT));
            return users.isEmpty() ? null : users.get(0);
        }
    }

    /** The groups and the groups of a user. */
    final class Groups implements GroupManager {
        @Override
        public Collection<String> getGroupNamesForUser(ApplicationUser user) {
            return getGroupsForUser(user).stream().map(Group::getName).collect(Collectors.toList());
        }

        @Override
        public Collection<Group> getGroupsForUser(ApplicationUser user) {
            if (user == null) {
                return new ArrayList<>();
            }
            // Only direct user memberships count here, so a group reached through another group
            // gives nothing; Jira's Crowd directories can also resolve nested group memberships
            // when they are enabled.
            return queryGroups("SELECT g.group_name FROM cwd_group g JOIN cwd_membership m ON m.lower_parent_name = g.lower_group_name"
                    + " WHERE m.membership_type = 'GROUP_USER' AND m.lower_child_name = ? ORDER BY g.lower_group_name",
                    user.getName().toLowerCase(Locale.ROOT));
        }

        @Override
        public Collection<Group> getAllGroups() {
            return queryGroups("SELECT group_name FROM cwd_group ORDER BY lower_group_name");
        }

        @Override
        public Group getGroup(String groupName) {
            if (groupName == null) {
                return null;
            }
            List<Group> groups = queryGroups("SELECT group_name FROM cwd_group WHERE lower_group_name = ?",
                    groupName.toLowerCase(Locale.ROOT));
            return groups.isEmpty() ? null : groups.get(0);
        }

        @Override
        public Group getGroupObject(String groupName) {
            return getGroup(groupName);
        }
    }

    /** The global permissions: granted to the members of the groups that hold them. */
    final class GlobalPermissions implements GlobalPermissionManager {
        @Override
        public boolean hasPermission(int permissionId, ApplicationUser user) {
            if (user == null || !user.isActive()) {
                return false;
            }
            // As with the groups of a user, only direct memberships of the granted group are
            // checked; nested groups that Jira's directories may resolve are not followed.
            return exists("SELECT 1 FROM globalpermissionentry p JOIN cwd_membership m ON m.lower_parent_name = LOWER(p.group_id)"
                    + " WHERE p.permission = ? AND m.membership_type = 'GROUP_USER' AND m.lower_child_name = ?",
                    permissionId, user.getName().toLowerCase(Locale.ROOT));
        }

        @Override
        public Collection<String> getGroupNames(int permissionId) {
            return queryStrings("SELECT DISTINCT group_id FROM globalpermissionentry WHERE permission = ? ORDER BY group_id", permissionId);
        }
    }

    /** The project permissions: granted on a project (or every project) to a group (or anyone). */
    final class ProjectPermissions implements PermissionManager {
        @Override
        public boolean hasPermission(int permissionId, Issue issue, ApplicationUser user) {
            if (issue == null) {
                return false;
            }
            List<String> projects = queryStrings("SELECT project FROM jiraissue WHERE id = ?", issue.getId());
            return !projects.isEmpty() && hasProjectPermission(permissionId, Long.valueOf(projects.get(0)), user);
        }

        @Override
        public boolean hasPermission(int permissionId, Project project, ApplicationUser user) {
            return project != null && hasProjectPermission(permissionId, project.getId(), user);
        }

        @Override
        public Collection<Project> getProjects(int permissionId, ApplicationUser user) {
            return projectManager().getProjectObjects().stream()
                    .filter(project -> hasProjectPermission(permissionId, project.getId(), user))
                    .collect(Collectors.toList());
        }

        @Override
        public Collection<Project> getProjects(int permissionId, ApplicationUser user, ProjectCategory projectCategory) {
            ProjectManager projectManager = projectManager();
            return getProjects(permissionId, user).stream().filter(project -> {
                ProjectCategory category = projectManager.getProjectCategoryForProject(project);
                return projectCategory == null ? category == null
                        : category != null && Objects.equals(category.getId(), projectCategory.getId());
            }).collect(Collectors.toList());
        }

        private boolean hasProjectPermission(int permissionId, Long projectId, ApplicationUser user) {
            String userName = user == null || !user.isActive() ? null : user.getName().toLowerCase(Locale.ROOT);
            // Grants are read straight from one table of project and group rows; Jira instead
            // resolves project permissions through the project's permission scheme, which can also
            // grant to project roles, single users and other holders.
            return exists("SELECT 1 FROM projectpermission p WHERE p.permission = ? AND (p.project_id IS NULL OR p.project_id = ?)"
                    + " AND (p.group_id IS NULL OR EXISTS (SELECT 1 FROM cwd_membership m WHERE m.membership_type = 'GROUP_USER'"
                    + " AND m.lower_parent_name = LOWER(p.group_id) AND m.lower_child_name = ?))",
                    permissionId, projectId, userName);
        }

        private ProjectManager projectManager() {
            return com.atlassian.jira.component.ComponentAccessor.getComponent(ProjectManager.class);
        }
    }

    private List<HostUser> queryUsers(String sql, Object... parameters) {
        List<HostUser> users = new ArrayList<>();
        query(sql, parameters, rs -> users.add(new HostUser(rs.getString("user_key"), rs.getString("user_name"),
                rs.getString("display_name"), rs.getString("email_address"), rs.getInt("active") == 1)));
        return users;
    }

    private List<Group> queryGroups(String sql, Object... parameters) {
        List<Group> groups = new ArrayList<>();
        query(sql, parameters, rs -> groups.add(new HostGroup(rs.getString(1))));
        return groups;
    }

    private List<String> queryStrings(String sql, Object... parameters) {
        List<String> values = new ArrayList<>();
        query(sql, parameters, rs -> values.add(rs.getString(1)));
        return values;
    }

    private boolean exists(String sql, Object... parameters) {
        List<Boolean> found = new ArrayList<>();
        query(sql, parameters, rs -> found.add(Boolean.TRUE));
        return !found.isEmpty();
    }

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private void query(String sql, Object[] parameters, RowReader reader) {
        try (Connection connection = database.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the host's users: " + sql, e);
        }
    }
}
