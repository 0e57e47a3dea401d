// Stand-in for the host's API (Jira): the service for issue links.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkService {
    IssueLinkResult getIssueLinks(ApplicationUser user, Issue issue, boolean excludeSystemLinks);

    interface IssueLinkResult {
        boolean isValid();

        LinkCollection getLinkCollection();
    }
}
