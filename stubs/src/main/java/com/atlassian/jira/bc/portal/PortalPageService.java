// Stand-in for the host's API (Jira): the dashboard (portal page) service.
package com.atlassian.jira.bc.portal;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.portal.PortletConfiguration;
import java.util.List;

public interface PortalPageService {
    List<List<PortletConfiguration>> getPortletConfigurations(JiraServiceContext serviceContext, Long portalPageId);
}
