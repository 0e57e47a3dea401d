// Stand-in for the host's API (Jira): an issue.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Jira's Issue declares many more getters, such as getProjectObject and getAssignee; this stub
 * lacks them.
 */
public interface Issue {
    Long getId();

    String getKey();

    Long getNumber();

    Long getProjectId();

    String getIssueTypeId();

    String getStatusId();

    Priority getPriority();

    String getResolutionId();

    Resolution getResolutionObject();

    String getSummary();

    String getDescription();

    String getEnvironment();

    String getAssigneeId();

    String getReporterId();

    String getCreatorId();

    Long getSecurityLevelId();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Long getVotes();

    Long getWatches();

    Object getCustomFieldValue(CustomField customField);

    Collection<Issue> getSubTaskObjects();
}
