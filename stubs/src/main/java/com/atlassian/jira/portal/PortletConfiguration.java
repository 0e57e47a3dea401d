// Stand-in for the host's API (Jira): the configuration of one gadget on a dashboard page.
package com.atlassian.jira.portal;

import java.net.URI;
import java.util.Map;

public interface PortletConfiguration {
    Long getId();

    URI getGadgetURI();

    Map<String, String> getUserPrefs();
}
