// Stand-in for the host's API (Jira): the comment manager.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface CommentManager {
    List<Comment> getCommentsForUser(Issue issue, ApplicationUser user);
}
