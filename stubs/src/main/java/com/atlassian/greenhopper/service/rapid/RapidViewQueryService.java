// Stand-in for the host's API (Jira): the JQL queries of a Jira Software board.
package com.atlassian.greenhopper.service.rapid;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface RapidViewQueryService {
    /** The query of the issues the board plans: its saved filter's. */
    ServiceOutcome<Query> getPlanModeIssuesQuery(ApplicationUser user, RapidView rapidView);
}
