// Stand-in for the host's API (Jira): the issue manager.
package com.atlassian.jira.issue;

import java.util.Collection;
import java.util.List;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    List<MutableIssue> getIssueObjects(Collection<Long> ids);
}
