// Stand-in for the host (Jira): an issue resolution.
package host;

import com.atlassian.jira.issue.resolution.Resolution;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A row of {@code resolution}. */
public class HostResolution extends HostIssueConstant implements Resolution {
    HostResolution(ResultSet rs, HostTranslationManager translations) throws SQLException {
        super("resolution", rs, translations);
    }
}
