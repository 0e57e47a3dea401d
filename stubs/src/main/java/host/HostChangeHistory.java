// Stand-in for the host (Jira): one change group of an issue's history.
package host;

import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.sql.Timestamp;
import java.util.List;

/** A row of {@code changegroup} with its {@code changeitem}s. */
public class HostChangeHistory implements ChangeHistory {
    private final Long id;
    private final Long issueId;
    private final String authorKey;
    private final Timestamp timePerformed;
    private final List<ChangeItemBean> changeItemBeans;

    public HostChangeHistory(Long id, Long issueId, String authorKey, Timestamp timePerformed, List<ChangeItemBean> changeItemBeans) {
        this.id = id;
        this.issueId = issueId;
        this.authorKey = authorKey;
        this.timePerformed = timePerformed;
        this.changeItemBeans = changeItemBeans;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public Timestamp getTimePerformed() {
        return timePerformed;
    }

    public List<ChangeItemBean> getChangeItemBeans() {
        return changeItemBeans;
    }

    @Override
    public String toString() {
        return "change " + id + " of issue " + issueId + " at " + timePerformed + ": " + changeItemBeans;
    }
}
