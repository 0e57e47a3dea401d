// Stand-in for the host (Jira): an issue.
package host;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.resolution.Resolution;

/**
 * A row of {@code jiraissue}, keyed {@code <project key>-<issuenum>}. An issue the host no
 * longer has (the subject of a delete event) knows only its id.
 */
public class HostIssue implements MutableIssue {
    private final Long id;
    private final String key;
    private final String resolutionId;
    private final HostResolutionManager resolutions;

    HostIssue(Long id, String key, String resolutionId, HostResolutionManager resolutions) {
        this.id = id;
        this.key = key;
        this.resolutionId = resolutionId;
        this.resolutions = resolutions;
    }

    /** The issue with the id that the host's tables no longer hold. */
    static HostIssue deleted(long id) {
        return new HostIssue(id, null, null, null);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** The issue's resolution, or null while it is unresolved. */
    @Override
    public Resolution getResolutionObject() {
        return resolutionId == null || resolutionId.isEmpty() ? null : resolutions.get(resolutionId);
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return customField.getValue(this);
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
