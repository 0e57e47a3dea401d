// Stand-in for the host's API (Jira): the application role manager.
package com.atlassian.jira.application;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import java.util.Set;

public interface ApplicationRoleManager {
    boolean rolesEnabled();

    Set<Group> getDefaultGroups(ApplicationKey key);
}
