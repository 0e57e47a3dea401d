// Stand-in for the host's API (Jira): information about the system Jira runs on.
package com.atlassian.jira.util.system;

public interface SystemInfoUtils {
    String getAppServer();
}
