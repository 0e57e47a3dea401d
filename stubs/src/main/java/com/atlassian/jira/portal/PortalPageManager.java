// Stand-in for the host's API (Jira): the manager of the dashboard pages.
package com.atlassian.jira.portal;

import com.atlassian.jira.util.collect.EnclosedIterable;

public interface PortalPageManager {
    PortalPage getPortalPageById(Long portalPageId);

    EnclosedIterable<PortalPage> getAll();
}
