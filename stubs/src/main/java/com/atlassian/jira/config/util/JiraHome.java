// Stand-in for the host's API (Jira): the Jira home directory.
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getHome();
}
