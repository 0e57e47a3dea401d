package host;

import static host.HostUnderTest.ADMIN;
import static host.HostUnderTest.ADMINS;
import static host.HostUnderTest.USER;
import static host.HostUnderTest.USERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sign-in, users, groups and permissions: from the host's user tables. */
class HostSignInTest {
    /** A project permission id that only this test grants. */
    private static final int PERMISSION = 990101;
    private static HostUnderTest host;

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    @Test
    void aRequestOfAnUnknownUserIsRefused() throws Exception {
        assertEquals(401, host.get("/rest/dataplane/1.0/gadget/startup", "nobody-of-the-host").statusCode());
    }

    @Test
    void usersGroupsAndGlobalPermissionsComeFromTheHostsTables() {
        UserManager users = host.handle().getContext().getBean(UserManager.class);
        ApplicationUser admin = users.getUserByName(ADMIN.toUpperCase());
        assertEquals("Ada Admin", admin.getDisplayName());
        assertEquals(admin, users.getUserByKey(admin.getKey()));
        assertNull(users.getUserByName("nobody-of-the-host"));

        GroupManager groups = host.handle().getContext().getBean(GroupManager.class);
        assertTrue(groups.getGroupNamesForUser(admin).contains(ADMINS));
        GlobalPermissionManager permissions = host.handle().getContext().getBean(GlobalPermissionManager.class);
        assertTrue(permissions.hasPermission(0, admin));
        assertFalse(permissions.hasPermission(0, users.getUserByName(USER)));
        assertFalse(permissions.hasPermission(0, null));
    }

    @Test
    void projectPermissionsGoToTheGroupsTheyAreGrantedTo() throws Exception {
        host.sql("DELETE FROM project WHERE id = 990101",
                "INSERT INTO project (id, pname, pkey) VALUES (990101, 'Permission Test', 'PERMT')",
                "INSERT INTO projectpermission (permission, project_id, group_id) VALUES (" + PERMISSION + ", 990101, '" + USERS + "')");
        try {
            UserManager users = host.handle().getContext().getBean(UserManager.class);
            Project project = host.handle().getContext().getBean(ProjectManager.class).getProjectObj(990101L);
            PermissionManager permissions = host.handle().getContext().getBean(PermissionManager.class);
            assertTrue(permissions.hasPermission(PERMISSION, project, users.getUserByName(USER)));
            assertTrue(permissions.getProjects(PERMISSION, users.getUserByName(USER)).stream().anyMatch(p -> p.getId() == 990101L));
            assertFalse(permissions.hasPermission(PERMISSION, project, users.getUserByName(ADMIN)));
            assertFalse(permissions.hasPermission(PERMISSION, project, null));
        } finally {
            host.sql("DELETE FROM projectpermission WHERE permission = " + PERMISSION, "DELETE FROM project WHERE id = 990101");
        }
    }
}
