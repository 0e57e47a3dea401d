// Stand-in for the host's API (Jira): the Jira Software boards.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface RapidViewService {
    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);
}
