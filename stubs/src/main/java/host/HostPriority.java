// Stand-in for the host (Jira): an issue priority.
package host;

import com.atlassian.jira.issue.priority.Priority;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A row of {@code priority}. */
public class HostPriority extends HostIssueConstant implements Priority {
    HostPriority(ResultSet rs, HostTranslationManager translations) throws SQLException {
        super("priority", rs, translations);
    }
}
