// Stand-in for the host (Jira): an issue type.
package host;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A row of {@code issuetype}. */
public class HostIssueType extends HostIssueConstant implements IssueType {
    HostIssueType(ResultSet rs, HostTranslationManager translations) throws SQLException {
        super("issuetype", rs, translations);
    }
}
