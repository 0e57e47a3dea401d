// Stand-in for the host's API (Jira): an issue comment.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {
    Long getId();

    Issue getIssue();

    ApplicationUser getAuthorApplicationUser();

    String getBody();

    Date getCreated();

    Date getUpdated();

    String getGroupLevel();

    Long getRoleLevelId();
}
