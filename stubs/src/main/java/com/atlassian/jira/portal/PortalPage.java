// Stand-in for the host's API (Jira): a dashboard page.
package com.atlassian.jira.portal;

import com.atlassian.gadgets.dashboard.Layout;

public interface PortalPage {
    Long getId();

    String getName();

    String getDescription();

    Layout getLayout();
}
