// Stand-in for the host's API (Jira): a saved search (filter).
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

public interface SearchRequest {
    Long getId();

    String getName();

    ApplicationUser getOwner();

    String getOwnerUserName();
}
