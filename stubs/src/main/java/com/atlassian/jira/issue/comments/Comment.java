// Stand-in for the host's API (Jira): an issue comment.
package com.atlassian.jira.issue.comments;

public interface Comment {
}
