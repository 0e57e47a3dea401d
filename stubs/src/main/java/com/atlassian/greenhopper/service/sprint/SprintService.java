// Stand-in for the host's API (Jira): the Jira Software sprints.
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface SprintService {
    /** Up to {@code maxResults} sprints whose name holds {@code name} (any case), without the closed ones when asked. */
    ServiceOutcome<Collection<Sprint>> findSprintsByName(ApplicationUser user, String name, int maxResults, boolean excludeCompleted);
}
