// Stand-in for the host (Jira): the issue type manager.
package host;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.ArrayList;
import java.util.Collection;

/** The issue types of {@code issuetype}, in sequence order. */
public class HostIssueTypeManager implements IssueTypeManager {
    private final HostTables tables;
    private final HostTranslationManager translations;

    public HostIssueTypeManager(HostTables tables, HostTranslationManager translations) {
        this.tables = tables;
        this.translations = translations;
    }

    @Override
    public Collection<IssueType> getIssueTypes() {
        return new ArrayList<>(tables.query("SELECT id, sequence, pname, description, iconurl FROM issuetype ORDER BY sequence, id",
                rs -> new HostIssueType(rs, translations)));
    }
}
