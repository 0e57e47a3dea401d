package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.project.ProjectManager;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The host's data services read back the issue, project and change history put into Jira's tables. */
class HostDataServicesTest {
    private static final String[] CLEAN_UP = {
        "DELETE FROM changeitem WHERE groupid = 990001",
        "DELETE FROM changegroup WHERE id = 990001",
        "DELETE FROM jiraissue WHERE id = 990001",
        "DELETE FROM project WHERE id = 990001",
        "DELETE FROM issuestatus WHERE id IN ('990001', '990002')",
    };

    @Test
    void servicesReadTheIssueProjectAndHistoryFromTheTables() throws Exception {
        JiraHost.Handle host = JiraHost.start();
        try (Connection connection = host.getDatabase().getConnection(); Statement sql = connection.createStatement()) {
            for (String statement : CLEAN_UP) {
                sql.execute(statement);
            }
            sql.execute("INSERT INTO project (id, pname, pkey) VALUES (990001, 'Host Test', 'HOSTT')");
            sql.execute("INSERT INTO issuestatus (id, sequence, pname) VALUES ('990001', 1, 'Open'), ('990002', 2, 'Done')");
            sql.execute("INSERT INTO jiraissue (id, issuenum, project, issuestatus, summary, created)"
                    + " VALUES (990001, 7, 990001, '990002', 'A test issue', TIMESTAMP '2024-01-02 10:00:00')");
            sql.execute("INSERT INTO changegroup (id, issueid, author, created) VALUES (990001, 990001, 'admin', TIMESTAMP '2024-01-03 11:00:00')");
            sql.execute("INSERT INTO changeitem (id, groupid, fieldtype, field, oldvalue, oldstring, newvalue, newstring)"
                    + " VALUES (990001, 990001, 'jira', 'status', '990001', 'Open', '990002', 'Done')");
            try {
                IssueManager issues = host.getContext().getBean(IssueManager.class);
                assertEquals("HOSTT-7", issues.getIssueObject(990001L).getKey());
                assertEquals(990001L, issues.getIssueObject("HOSTT-7").getId());
                assertNull(issues.getIssueObject(990002L));

                ProjectManager projects = host.getContext().getBean(ProjectManager.class);
                assertEquals("Host Test", projects.getProjectObjByKey("HOSTT").getName());

                List<?> histories = host.getContext().getBean(ChangeHistoryManager.class)
                        .getChangeHistoriesForUser(issues.getIssueObject(990001L), null);
                assertEquals(1, histories.size());
                ChangeItemBean item = ((HostChangeHistory) histories.get(0)).getChangeItemBeans().get(0);
                assertEquals("status", item.getField());
                assertEquals("Open", item.getFromString());
                assertEquals("990002", item.getTo());
            } finally {
                for (String statement : CLEAN_UP) {
                    sql.execute(statement);
                }
            }
        } finally {
            host.stop();
        }
    }
}
