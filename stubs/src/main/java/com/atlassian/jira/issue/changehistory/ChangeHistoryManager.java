// Stand-in for the host's API (Jira): the change history manager.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user);
}
