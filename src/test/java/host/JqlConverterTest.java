/*
 * Runs the plug-in's JqlConverter in a started host seeded with three projects, two statuses, five
 * issues, browse permissions on two projects and one saved filter. The seed rows are inserted once
 * for all tests. The same CLEAN_UP statements run before seeding and after the tests, so leftovers
 * of an aborted run are cleared as well. One test spools a combined report filter into the arthash
 * table and reads the ids back, then asks for issue keys directly. The other checks the user
 * messages that JqlConverterException carries for bad queries.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.syverix.dataplane.DictionaryIndex;
import com.syverix.dataplane.JqlFilterUtils;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.query.jql.JqlConverter;
import com.syverix.dataplane.query.jql.JqlConverterException;
import com.syverix.dataplane.util.AppUser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's JqlConverter turns a report's JQL filter into the issue ids the report runs on. */
class JqlConverterTest {
    /**
     * The ids sit in a reserved 9906xx range so the deletes touch only this test's rows;
     * issuestatus ids are strings, hence the quoted values.
     */
    private static final String[] CLEAN_UP = {
        "DELETE FROM jiraissue WHERE id BETWEEN 990601 AND 990609",
        "DELETE FROM project WHERE id BETWEEN 990601 AND 990603",
        "DELETE FROM issuestatus WHERE id IN ('990601', '990602')",
        "DELETE FROM searchrequest WHERE id = 990601",
        "DELETE FROM projectpermission WHERE project_id IN (990601, 990602)",
    };
    private static HostUnderTest host;
    private static JqlConverter converter;
    private static AppUser user;

    @BeforeAll
    static void start() throws Exception {
        host = HostUnderTest.start();
        // Deleting before inserting keeps rows left by a run that never reached its AfterAll from
        // failing the inserts on duplicate keys.
        host.sql(CLEAN_UP);
        // Permission 10 is granted on 990601 and 990602 only, so project JQLC (990603) and its
        // single issue 990605 have no permission row; the saved filter 990601 belongs to the
        // host's USER.
        host.sql("INSERT INTO project (id, pname, pkey) VALUES (990601, 'Jql A', 'JQLA'), (990602, 'Jql B', 'JQLB'),"
                        + " (990603, 'Jql C', 'JQLC')",
                "INSERT INTO issuestatus (id, sequence, pname) VALUES ('990601', 1, 'JqlOpen'), ('990602', 2, 'JqlDone')",
                "INSERT INTO jiraissue (id, issuenum, project, issuestatus, created) VALUES"
                        + " (990601, 1, 990601, '990602', TIMESTAMP '2024-01-01 09:00'), (990602, 2, 990601, '990601', TIMESTAMP '2024-03-01 09:00'),"
                        + " (990603, 1, 990602, '990601', TIMESTAMP '2024-01-01 09:00'), (990604, 2, 990602, '990602', TIMESTAMP '2024-03-01 09:00'),"
                        + " (990605, 1, 990603, '990601', TIMESTAMP '2024-03-01 09:00')",
                "INSERT INTO projectpermission (permission, project_id, group_id) VALUES (10, 990601, '" + HostUnderTest.USERS + "'),"
                        + " (10, 990602, '" + HostUnderTest.USERS + "')",
                "INSERT INTO searchrequest (id, filtername, username, reqcontent) VALUES (990601, 'Open B', '" + HostUnderTest.USER
                        + "', 'project = JQLB AND status = JqlOpen ORDER BY key')");
        // The converter and the user are looked up once and shared by both tests; the user is the
        // host's USER converted to the plug-in's AppUser.
        converter = host.handle().getContext().getBean(JqlConverter.class);
        user = AppUser.toAppUser(host.handle().getContext().getBean(UserManager.class).getUserByName(HostUnderTest.USER));
    }

    @AfterAll
    static void stop() throws Exception {
        // The finally block closes the host even when the clean-up SQL throws.
        try {
            host.sql(CLEAN_UP);
        } finally {
            host.close();
        }
    }

    /** The issue ids the converter spools into the arthash table for the JQL. */
    private static Set<Long> spooledIssueIds(String jql) throws Exception {
        // The pooled connection is released in the finally block whatever the conversion does.
        PooledConnection connection = host.handle().getContext().getBean(ArsenaleConnectionFactory.class).getDefaultConnection();
        try {
            TempTableManager tempTables = host.handle().getContext().getBean(TempTableManager.class);
            // The temp tables are created only when none of them exists, so tables left by an
            // earlier call are reused.
            if (!tempTables.doesAnyTableExist(connection)) {
                tempTables.createOrReplaceAllTables(connection);
            }
            List<String> postQueries = new ArrayList<>();
            // The call writes the matching issue ids into arthash under the returned rid and adds
            // to postQueries the statements to run afterwards.
            int rid = converter.transformJqlAndSyntheticCustomFieldsToTable(postQueries, user, connection, jql, null,
                    new HashMap<>(), new DictionaryIndex(), true, false, false);
            Set<Long> ids = new TreeSet<>();
            // Only the rows of this call's rid are read, so rows that other conversions spooled
            // into arthash are ignored.
            try (PreparedStatement select = connection.getConnection().prepareStatement("SELECT id FROM arthash WHERE rid = ?")) {
                select.setInt(1, rid);
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                }
            }
            // The post queries run through executeTransformed in the order the converter added
            // them, after the ids have been read.
            for (String postQuery : postQueries) {
                connection.executeTransformed(postQuery);
            }
            return ids;
        } finally {
            connection.release();
        }
    }

    @Test
    void reportFilterOfProjectSavedFilterAndJqlGivesTheIssuesTheUserMayBrowse() throws Exception {
        // The report's filter as the superbar builds it: a project and a saved filter by id, and a JQL of the user's.
        String jql = JqlFilterUtils.buildJql(JqlFilterUtils.parseSpec(Arrays.asList("%p%990601", "%f%990601",
                "project in (JQLB, JQLC) AND created >= 2024-02-01 ORDER BY created")), null);
        // The expected set combines the three parts: 990601 and 990602 from project JQLA, 990603
        // (JQLB, JqlOpen) from the saved filter, and 990604 (JQLB, created in March) from the JQL.
        // 990605 matches the created condition but is missing, because JQLC has no permission row.
        assertEquals(new TreeSet<>(Arrays.asList(990601L, 990602L, 990603L, 990604L)), spooledIssueIds(jql));

        // status != JqlOpen leaves 990601 (JQLA) and 990604 (JQLB); NOT project = JQLB drops
        // 990604, leaving issue number 1 of JQLA.
        assertEquals(Set.of("JQLA-1"), converter.getIssueKeysFromJql(user, "status != JqlOpen AND NOT project = JQLB"));
    }

    @Test
    void invalidJqlIsTheUsersErrorMessage() {
        // A query that ends after AND fails in the parser; only the start of the message is
        // compared.
        assertTrue(error("project = JQLA AND").startsWith("Error in the JQL Query: Expecting a field name but the query ended"));
        assertEquals("The value 'NOPE' does not exist for the field 'project'.", error("project = NOPE"));
        // The plug-in's drill-down function reports a result set that does not exist.
        assertEquals(host.handle().getContext().getBean(I18nResolver.class).getText(
                "com.syverix.dataplane.jqlFunction.queryResultSetNotFound", "dataplaneReport"),
                error("issue in dataplaneReport(\"no-such-set\", \"1\")"));
    }

    /**
     * assertThrows fails the test when no JqlConverterException is thrown, and otherwise returns
     * it so its user message can be compared.
     */
    private static String error(String jql) {
        return assertThrows(JqlConverterException.class, () -> converter.getIssueKeysFromJql(user, jql)).getUserMessage();
    }
}
