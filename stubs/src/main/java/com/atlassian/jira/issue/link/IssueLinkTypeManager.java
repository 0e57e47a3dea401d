// Stand-in for the host's API (Jira): the issue link type manager.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks);
}
