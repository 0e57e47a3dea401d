// Stand-in for the host (Jira): an issue.
package host;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

/**
 * A row of {@code jiraissue}, keyed {@code <project key>-<issuenum>}. An issue the host no
 * longer has (the subject of a delete event) knows only its id.
 */
public class HostIssue implements MutableIssue {
    private final Long id;
    private final String key;
    /** The row's columns by name. */
    private final Map<String, Object> row;
    private final HostIssueManager issues;

    HostIssue(Long id, String key, Map<String, Object> row, HostIssueManager issues) {
        this.id = id;
        this.key = key;
        this.row = row;
        this.issues = issues;
    }

    /** The issue with the id that the host's tables no longer hold. */
    static HostIssue deleted(long id) {
        return new HostIssue(id, null, Map.of(), null);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    private Long number(String column) {
        Object value = row.get(column);
        return value == null ? null : ((Number) value).longValue();
    }

    @Override
    public Long getNumber() {
        return number("issuenum");
    }

    @Override
    public Long getProjectId() {
        return number("project");
    }

    @Override
    public String getIssueTypeId() {
        return (String) row.get("issuetype");
    }

    @Override
    public String getStatusId() {
        return (String) row.get("issuestatus");
    }

    /** The issue's priority, or null when it has none. */
    @Override
    public Priority getPriority() {
        return issues.getPriority((String) row.get("priority"));
    }

    @Override
    public String getResolutionId() {
        return (String) row.get("resolution");
    }

    /** The issue's resolution, or null while it is unresolved. */
    @Override
    public Resolution getResolutionObject() {
        String resolutionId = getResolutionId();
        return resolutionId == null || resolutionId.isEmpty() ? null : issues.getResolution(resolutionId);
    }

    @Override
    public String getSummary() {
        return (String) row.get("summary");
    }

    @Override
    public String getDescription() {
        return (String) row.get("description");
    }

    @Override
    public String getEnvironment() {
        return (String) row.get("environment");
    }

    @Override
    public String getAssigneeId() {
        return (String) row.get("assignee");
    }

    @Override
    public String getReporterId() {
        return (String) row.get("reporter");
    }

    @Override
    public String getCreatorId() {
        return (String) row.get("creator");
    }

    @Override
    public Long getSecurityLevelId() {
        return number("security");
    }

    @Override
    public Timestamp getCreated() {
        return (Timestamp) row.get("created");
    }

    @Override
    public Timestamp getUpdated() {
        return (Timestamp) row.get("updated");
    }

    @Override
    public Timestamp getDueDate() {
        return (Timestamp) row.get("duedate");
    }

    @Override
    public Timestamp getResolutionDate() {
        return (Timestamp) row.get("resolutiondate");
    }

    /** Seconds, as the time values that follow. */
    @Override
    public Long getOriginalEstimate() {
        return number("timeoriginalestimate");
    }

    @Override
    public Long getEstimate() {
        return number("timeestimate");
    }

    @Override
    public Long getTimeSpent() {
        return number("timespent");
    }

    @Override
    public Long getVotes() {
        return number("votes");
    }

    @Override
    public Long getWatches() {
        return number("watches");
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return customField.getValue(this);
    }

    /** The issues that the sub-task link type links this issue to. */
    @Override
    public Collection<Issue> getSubTaskObjects() {
        return issues.getSubTaskObjects(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostIssue && id.equals(((HostIssue) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return key != null ? key : "issue " + id;
    }
}
