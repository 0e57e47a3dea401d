// Stand-in for the host's API (Jira): the manager of the groups.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Collection<Group> getGroupsForUser(ApplicationUser user);

    Collection<Group> getAllGroups();

    Group getGroup(String groupName);

    Group getGroupObject(String groupName);
}
